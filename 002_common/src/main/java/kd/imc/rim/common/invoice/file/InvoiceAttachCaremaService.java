/*
 * Builds the JSON settings for an H5 upload custom control and sends them to the control. The
 * settings hold the flex key, an optional camera-open operation, an accepted file-type filter and
 * the upload URL. They also include the entity id of the control's view as "fid". The file-type
 * filter comes from the rim_fpzs config. The two public methods build the same settings.
 */
package kd.imc.rim.common.invoice.file;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 调用摄像头和附件上传
 */

public class InvoiceAttachCaremaService {
	private static final Log logger = LogFactory.getLog(InvoiceAttachCaremaService.class);


	public void initH5InvoiceUpload(Boolean openCamera, CustomControl customcontrol, String flexKey){
		RequestContext request = RequestContext.get();
		JSONObject cameraUploadParam  = new JSONObject();
		cameraUploadParam.put("flexKey", flexKey);
		// openCamera is unboxed, so null throws. The "operate" key is set only when openCamera is
		// true.
		if(openCamera){
			cameraUploadParam.put("operate", "initAndUpload");
		}
		Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
		// Uploads are limited to images only when the rim_fpzs config is present, non-empty and
		// has filetype "image". A missing or empty config falls through to the wider filter.
		if(null != fpzsConfig && fpzsConfig.size() > 0 && "image".equals(fpzsConfig.get("filetype"))){
			cameraUploadParam.put("fileType", "image/*");
		}else {
			cameraUploadParam.put("fileType", "*|image/*");
		}
		// The upload endpoint is the client context path with "attachment/upload.do" appended.
		cameraUploadParam.put("uploadUrl",request.getClientFullContextPath()+"attachment/upload.do");
		cameraUploadParam.put("fid",customcontrol.getView().getEntityId());
		customcontrol.setData(cameraUploadParam);
	}

	public void initH5AttachUpload(Boolean openCamera, CustomControl customcontrol, String flexKey){
		RequestContext request = RequestContext.get();
		JSONObject cameraUploadParam  = new JSONObject();
		cameraUploadParam.put("flexKey", flexKey);
		// As in initH5InvoiceUpload, "operate" is added only when openCamera is true, and a null
		// openCamera throws on unboxing.
		if(openCamera){
			cameraUploadParam.put("operate", "initAndUpload");
		}
		Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
		if(null != fpzsConfig && fpzsConfig.size() > 0 && "image".equals(fpzsConfig.get("filetype"))){
			cameraUploadParam.put("fileType", "image/*");
		}else {
			cameraUploadParam.put("fileType", "*|image/*");
		}
		// The URL, the fid and the setData call match initH5InvoiceUpload.
		cameraUploadParam.put("uploadUrl",request.getClientFullContextPath()+"attachment/upload.do");
		cameraUploadParam.put("fid",customcontrol.getView().getEntityId());
		customcontrol.setData(cameraUploadParam);
	}
}

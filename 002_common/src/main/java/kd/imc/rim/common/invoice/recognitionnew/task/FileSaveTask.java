/*
 * Saves the file URLs from an invoice recognition result into the rim_invoice_file row for one
 * serial number, running as a pooled task under the caller's request context. call() reads the
 * matching rim_invoice and rim_invoice_file rows. For an existing file row it may return early and
 * keep the stored files, when the invoice is already verified or already marked original with a
 * snapshot. Otherwise it fills the pdf, ofd, image and snapshot URLs from the JSON, passing each
 * through replaceUrl, optionally re-hosts them through FileUtils, derives original_type with
 * setFileType and saves the row.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * @see 多线程执行任务
 *
 */
public class FileSaveTask implements Callable<JSONObject> {
	private static final Log logger = LogFactory.getLog(FileSaveTask.class);
	private String serialNo;
	private JSONObject invoiceJson;
	private RequestContext ctx;
	
	public FileSaveTask(RequestContext ctx, String serialNo, JSONObject invoiceJson) {
        this.serialNo = serialNo;
		this.invoiceJson = invoiceJson;
		this.ctx = ctx;
    }

	@Override
	public JSONObject call() {
		RequestContext.copyAndSet(ctx);
        logger.info("FileSaveTask coming:{}",serialNo);
		
		// An empty result means success to the caller; only the no-file case adds errcode "0001".
		JSONObject result = new JSONObject();
       
		String tenantNo = TenantUtils.getTenantNo();
		
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);// 租户
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);// 流水号
		//查询发票
		DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice",
				"invoice_type, original_state,original_time,continuous_no,company_seal,check_status", 
				new QFilter[] { tenantFilter, serialFilter });
		//查询发票文件
		DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
							"id,original_state,snapshot_url", new QFilter[] { tenantFilter, serialFilter });
		// Stays "0" unless both an existing file row and a stored invoice are found, in which case
		// the invoice's own original_state replaces it.
		String originalState = "0";
		if (fileIdDynamicObject == null) {
			fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
			fileIdDynamicObject.set("tenant_no", tenantNo);
			fileIdDynamicObject.set("serial_no", serialNo);
			fileIdDynamicObject.set("create_time", new Date());
			fileIdDynamicObject.set("update_time", new Date());
		} else {
			// The full entity is loaded by id so that fields outside the queried projection can be
			// set and saved.
			fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
			fileIdDynamicObject.set("update_time", new Date());
			String fileState = fileIdDynamicObject.getString("original_state");
			String main_check_status = "";
			if (mainDynamicObject != null) {
				originalState = mainDynamicObject.getString("original_state");
				main_check_status = mainDynamicObject.getString("check_status");
			}
			String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
			String checkStatus = invoiceJson.getString("checkStatus");
			//1.核验标记
			boolean checkFlag = (!StringUtils.isEmpty(checkStatus) && !"1".equals(checkStatus)) ? "1".equals(main_check_status) : false;
			if(checkFlag && !StringUtils.isEmpty(fileSnapshotUrl)) {
				return result;
			}
			//2.如果发票表已经是源文件时
			if ("1".equals(originalState) && !StringUtils.isEmpty(fileSnapshotUrl)) {
				//文件表标记
				boolean stateFlag = "1".equals(fileState);
				//查验标记
				String invoiceOriginalState = invoiceJson.getString("originalState");
				// invoiceJson is refreshed from the stored invoice when the file row is already
				// "1", or when neither the file row nor the incoming JSON says "1". For example,
				// file "0" with incoming "1" leaves the JSON untouched. Either way the call
				// returns without saving.
				boolean stateFlag_2 = (!"1".equals(fileState) && !"1".equals(invoiceOriginalState));
				if (stateFlag || stateFlag_2) {
					//更新查验标记
					invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
					invoiceJson.put("originalTime", DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
					invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
		        	invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
				}
				return result;
			}else{
				//3.重置文件表 ofd、pdf
				fileIdDynamicObject.set("ofd_url", "");
				// Neither early exit applied. Together with ofd_url, the pdf URL and original_type
				// are cleared so that the incoming recognition decides them.
				fileIdDynamicObject.set("pdf_url", "");
				fileIdDynamicObject.set("original_type", "");
			}
		}
		
		// A missing fileType defaults to "2", which matches neither "pdf" nor "ofd", so the main
		// URL is then stored as an image.
		String fileType = invoiceJson.getString("fileType");
		if(StringUtils.isEmpty(fileType)) {
			fileType = "2";
		}
		fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
		fileIdDynamicObject.set("region", invoiceJson.getString("region"));
		fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));
		// kdcloudUrl is preferred and localUrl is the fallback. A null from a failed re-host also
		// triggers the fallback.
		String kdCloudUrlTemp = replaceUrl(invoiceJson.getString("kdcloudUrl"));
		if (StringUtils.isEmpty(kdCloudUrlTemp)) {
			kdCloudUrlTemp = replaceUrl(invoiceJson.getString("localUrl"));
		}
		if(StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("pdf")) {
			fileIdDynamicObject.set("pdf_url", kdCloudUrlTemp);
		}else if(StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("ofd")){
			fileIdDynamicObject.set("ofd_url", kdCloudUrlTemp);
		} else{
			// Also reached with an empty URL, which then writes into image_url; an explicit
			// imageUrl below can replace it.
			fileIdDynamicObject.set("image_url", kdCloudUrlTemp);
		}
		fileIdDynamicObject.set("snapshot_url", replaceUrl(invoiceJson.getString("snapshotUrl")));
		String ofdUrlTemp = invoiceJson.getString("ofdUrl");
		// Explicit ofdUrl, pdfUrl and imageUrl values override whatever the main URL set.
		if(StringUtils.isNotEmpty(ofdUrlTemp)) {
			fileIdDynamicObject.set("ofd_url", replaceUrl(ofdUrlTemp));
		}
		String pdfUrlTemp = invoiceJson.getString("pdfUrl");
		if(StringUtils.isNotEmpty(pdfUrlTemp)) {
			fileIdDynamicObject.set("pdf_url", replaceUrl(pdfUrlTemp));
		}
		String imageUrlTemp = invoiceJson.getString("imageUrl");
		if(StringUtils.isNotEmpty(imageUrlTemp)) {
			fileIdDynamicObject.set("image_url", replaceUrl(imageUrlTemp));
		}
		// This first derivation reflects the URLs from the JSON; it is repeated after the download
		// step.
		setFileType(fileIdDynamicObject);
		// Copied straight from the JSON, so an absent originalState writes null.
		fileIdDynamicObject.set("original_state", invoiceJson.getString("originalState"));
		
		String ofdUrl = fileIdDynamicObject.getString("ofd_url");
		// Recomputed with the same kdcloudUrl and localUrl fallback, giving a value the download
		// step can replace.
		String kdCloudUrl = replaceUrl(invoiceJson.getString("kdcloudUrl"));
		if (StringUtils.isEmpty(kdCloudUrl)) {
			kdCloudUrl = replaceUrl(invoiceJson.getString("localUrl"));
		}
		String snapshot = replaceUrl(fileIdDynamicObject.getString("snapshot_url"));
		
		//是否下载文件到本地服务器
		boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
		if(downFile) {
			if (!StringUtils.isEmpty(ofdUrl)) {
				ofdUrl = replaceUrl(FileUtils.downLoadAndUpload(ofdUrl,serialNo + "_ofd"));
			}
			
			// Each re-hosted copy is named from the serial plus its own suffix (_ofd, _snap, _kd).
			snapshot = replaceUrl(FileUtils.downLoadAndUpload(snapshot,serialNo + "_snap"));
			kdCloudUrl = replaceUrl(FileUtils.downLoadAndUpload(kdCloudUrl, serialNo + "_kd"));
		}

		//没有任何文件
		if (StringUtils.isEmpty(snapshot) && StringUtils.isEmpty(kdCloudUrl) && StringUtils.isEmpty(ofdUrl)) {
			// With no snapshot, main or ofd URL, errcode "0001" is returned and nothing is saved.
			result.put("errcode", "0001");
			return result;
		}
		// Null from replaceUrl or the download is normalised to empty before the suffix checks.
		if(kdCloudUrl == null) {
			kdCloudUrl = "";
		}

		// The suffix of the final main URL overrides the JSON's fileType. A URL ending in pdf goes
		// to pdf_url and one ending in ofd goes to ofd_url, both with the snapshot as the image.
		// Any other URL is the image, unless the JSON has an imageUrl.
		if(StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("pdf")) {
			fileIdDynamicObject.set("pdf_url", kdCloudUrl);
			fileIdDynamicObject.set("image_url", snapshot);
			fileType = "pdf";
		}else if(StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("ofd")) {
			fileIdDynamicObject.set("ofd_url", kdCloudUrl);
			fileIdDynamicObject.set("image_url", snapshot);
			fileType = "ofd";
		}else if(StringUtils.isNotEmpty(kdCloudUrl)) {
			fileIdDynamicObject.set("image_url", kdCloudUrl);
			if(StringUtils.isNotEmpty(invoiceJson.getString("imageUrl"))) {
				fileIdDynamicObject.set("image_url", replaceUrl(invoiceJson.getString("imageUrl")));
			}
		}
		// original_type is recomputed from the final URLs.
		setFileType(fileIdDynamicObject);
		fileIdDynamicObject.set("snapshot_url", snapshot);
		if (StringUtils.isEmpty(fileIdDynamicObject.getString("image_url"))) {
			fileIdDynamicObject.set("image_url", snapshot);
		}
		// A separate ofd file forces original_type "4" and the re-hosted ofd URL, even when the
		// main URL was a pdf.
		if(StringUtils.isNotEmpty(ofdUrl)) {
			fileIdDynamicObject.set("original_type", "4");
			fileIdDynamicObject.set("ofd_url", ofdUrl);
		}
		logger.info("保存发票文件：{},{},{},{},{}",serialNo,fileType,fileIdDynamicObject.getString("snapshot_url"),fileIdDynamicObject.getString("image_url"),fileIdDynamicObject.getString("pdf_url"));
		fileIdDynamicObject.set("original_filename", invoiceJson.getString("fileName"));
		SaveServiceHelper.save(new DynamicObject[] { fileIdDynamicObject });
		
		return result;
	}

	/**
	 * 
	 * @Description 设置文件类型
	 * @param fileObject
	 */
	private void setFileType(DynamicObject fileObject) {
		if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) {
			fileObject.set("original_type", "4");
		} else {
			if(!StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
				fileObject.set("original_type", "1");
			} else {
				fileObject.set("original_type", "2");
			}
		}
	}
	
	/**
	 * 第三方的地址只保留原地址
	 * 文件服务中的文件同步到私有云
	 * 
	 * @param url 源地址
	 * @return 同步后的地址，同步失败时为null
	 */
	private String replaceUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			return url;
		}
		if (url.startsWith("http")) {
			return url;
		}
		if(url.indexOf('+')>0) {
			// 迁移私有云
			FileService service = FileServiceFactory.getAttachmentFileService();
			try (InputStream fileInputStream = service.getInputStream(url)) {
				String fileType = FileUtils.getFileType(url);
				String fileName = UUID.randomUUIDZero() + "." + fileType;
				// 上传私有云
				url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName,
						fileInputStream);
				fileInputStream.close();
			} catch (Exception e) {
				// 上传失败/文件不存在的 不做处理
				return null;
			}
		}
		return url;
	}
}

/*
 * Handles the attachment operation, where operate does nothing and the work runs through events
 * and a child form. The host passes custom events on to customEvent. "cameraUploadStart" shows a
 * loading state, and "cameraUpload" hides it and opens "rim_h5_attach_upload" with the uploaded
 * file array. When that form closes with a list of attachment ids, closedCallBack adds them to the
 * selection cache of the index page and redraws the counts.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc: 由于涉及到页面跳转，这里不需要 operate的方法,需要覆盖closedCallBack方法用于处理弹窗的返回值
 */
public class AttachOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(AttachOperateService.class);

    public AttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The child form returns attachment ids; a null or empty list leaves the cache and counts
        // unchanged.
        List<Long> data = (List<Long>) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // 保存到缓存
        String indexPageId = (String) getCustomParams().get("indexPageId");
        // Passing null invoices means only the attachment entry is merged; addSelected also sets
        // the flag or pushes, and the following "close" refresh redraws at once without waiting
        // for a poll.
        addSelected(indexPageId, null, data);
        this.refreshSelectedInfo("close");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        if ("cameraUploadStart".equals(e.getEventName())) {
            this.setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            this.setLoading(false);
            logger.info("H5首页上传附件数据：" + eventArgs);
            // The event arguments are JSON text whose "fileArray" array is passed unchanged to the
            // upload form.
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray dataArray = uploadData.getJSONArray("fileArray");
            String dataType = "attach_file";
            this.showAttachForm(dataArray, dataType);
        }
    }

    public void showAttachForm(JSONArray dataArray, String dataType) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_attach_upload");
        Map<String, Object> customParams = getCustomParams();
        customParams.put("dataType", dataType);
        customParams.put("fileArray", dataArray);
        showParameter.setCustomParams(customParams);
        // The action id is this service's type key, so the close event carries the operation it
        // belongs to.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        plugin.getView().showForm(showParameter);
    }

    /**
     * Sends the target div id and the visible flag to the custom control "dialog_customcontrolap";
     * when that control is missing, no loading state is shown.
     */
    private void setLoading(boolean visible) {
        CustomControl customControlAp = (CustomControl)plugin.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "flexpanelap61");
        cameraUploadParam.put("operator", visible);
        if(customControlAp != null){
            customControlAp.setData(cameraUploadParam);
        }
    }
}

/*
 * Drives invoice upload from the mobile home camera; `operate` does nothing, and all work follows
 * client events. "cameraUploadStart" shows a loading overlay. "cameraUpload" opens the
 * `rim_h5_inv_upload_list` form with the uploaded file array and hides the overlay again. When
 * that form closes, `closedCallBack` merges the returned invoice and attachment ids into the home
 * page selection keyed by `indexPageId` and refreshes the selected summary.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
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

/**
 * 发票上传初始化类
 *
 */
public class UploadOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(UploadOperateService.class);


    public UploadOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }


    @Override
    public void operate() {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // A null or empty return map means the upload form closed with nothing chosen, so the
        // selection is left as is.
        if (data == null || data.isEmpty()) {
            return;
        }
        // The form is expected to return `invoiceIds` as a Long-to-BigDecimal map and `attachIds`
        // as a Long list.
        Map<Long, BigDecimal> invoiceIds = (LinkedHashMap<Long, BigDecimal>) data.get("invoiceIds");
        List<Long> attachIds = (List<Long>) data.get("attachIds");
        String indexPageId = (String) getCustomParams().get("indexPageId");
        //把缓存中的数据添加数据到我已选的
        addSelected(indexPageId, invoiceIds, attachIds);
        // The refresh runs only after `addSelected` has stored the new ids, so the summary
        // reflects them.
        refreshSelectedInfo("close");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // Events with any other name are ignored.
        if ("cameraUploadStart".equals(e.getEventName())) {
            // 开启loading
            this.setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            logger.info("H5首页上传发票数据：" + eventArgs);
            JSONObject uploadData = JSON.parseObject(eventArgs);

            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            Map<String, Object> customParams = getCustomParams();
            customParams.put("fileArray", uploadData.getJSONArray("fileArray"));
            // `showAttach` comes from the plugin's page cache and tells the upload form whether to
            // show attachments.
            customParams.put("showAttach", plugin.getPageCache().get("showAttach"));
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_h5_inv_upload_list");
            showParameter.setCustomParams(customParams);
            // The callback uses this service's type so the form's close comes back to
            // `closedCallBack` here.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // `showForm` returns immediately, so the loading overlay is hidden as soon as the form
            // is requested, not when the upload finishes.
            plugin.getView().showForm(showParameter);
            // 关闭loading
            this.setLoading(false);
        }
    }

    private void setLoading(boolean visible) {
        // Sends panel `flexpanelap61` and the visibility flag to the custom control; nothing
        // happens if that control is not on the page.
        CustomControl customControlAp = plugin.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "flexpanelap61");
        cameraUploadParam.put("operator", visible);
        if (customControlAp != null) {
            customControlAp.setData(cameraUploadParam);
        }
    }
}

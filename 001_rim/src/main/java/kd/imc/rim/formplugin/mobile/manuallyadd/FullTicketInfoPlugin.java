/*
 * Shows one invoice image full screen on mobile. When the form's data is created, the "fileUrl"
 * custom parameter is turned into a preview address, wrapped as a single image entry and pushed
 * into the "viewinvoice_custom" custom control. The "buttonap" button closes the page.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 类说明：手机端全屏展示发票图片
 */
public class FullTicketInfoPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(FullTicketInfoPlugin.class);

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        this.addClickListeners("buttonap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must pass the image location in the "fileUrl" custom parameter. It is cast
        // straight to String.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String fileUrl = (String) customParams.get("fileUrl");
        showInvoiceImage(fileUrl);
    }

    private void showInvoiceImage(String fileUrl) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        // The raw value is first mapped to a preview address. The branches below then work on that
        // result.
        fileUrl = UrlServiceUtils.getAttachmentPreviewUrl(fileUrl);

        // An address containing "http" is used as-is for the snapshot only. Any other non-empty
        // value is treated as a stored path and wrapped in the attachment download endpoint with
        // the ticket suffix. An empty value stays empty but still fills both keys.
        if(fileUrl.contains("http")){
            urlMap.put("snapshotUrl", fileUrl);
        }else{

            if(StringUtils.isNotEmpty(fileUrl)){
                String csTicketSuffix = UrlServiceUtils.getCsTicketSuffix();
                fileUrl = "attachment/download.do?" + csTicketSuffix + "&path=" + fileUrl;
            }

            urlMap.put("localUrl", fileUrl);
            urlMap.put("snapshotUrl", fileUrl);
        }

        // There is always exactly one entry, shown unrotated.
        urlMap.put("rotationAngle", "0");
        urlList.add(urlMap);
        CustomControl customcontrol = (CustomControl) this.getControl("viewinvoice_custom");


        JSONObject map = new JSONObject();
        map.put("pageId",this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_full_show");
        map.put("displayFlag", "cuteImage");
        // A new millisecond timestamp makes each payload pushed to the control differ from the
        // previous one.
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();
        // Only the "buttonap" key closes the page. Other clicks fall through to the base class
        // only.
        if (org.apache.commons.lang.StringUtils.equals(control.getKey(), "buttonap")) {
            this.getView().close();
        }

    }
}

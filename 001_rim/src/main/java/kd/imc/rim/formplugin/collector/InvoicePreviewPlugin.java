/*
 * Shows a preview of one attachment, passed in the form's custom params under fileUrl, by handing
 * a JSON payload to the customcontrolap custom control. Nothing is set when that param is absent
 * or when the attachment file service reports that the file does not exist.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class InvoicePreviewPlugin extends AbstractFormPlugin {

    /**
     * 加载文件预览url等参数到自定义控件中
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams && null != customParams.get("fileUrl")) {
            String url = customParams.get("fileUrl").toString();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            if (fileService.exists(url)) {
                CustomControl customcontrol = this.getControl("customcontrolap");
                JSONObject map = new JSONObject();
                // pageId and flexKey identify this page and the target element; time carries the
                // current milliseconds.
                map.put("pageId", this.getView().getPageId());
                map.put("flexKey", "#invoice_flex_show");
                map.put("time", System.currentTimeMillis());

                List<Map<String, Object>> urlList = new ArrayList<Map<String, Object>>();
                HashMap<String, Object> urlMap = new HashMap<String, Object>();

                // 根据文件类型判断是pdf 还是图片
                if (FileUtils.checkFileType(url, new String[]{"pdf"})) {
                    // Only displayFlag depends on the extension: pdf gets showOther and every
                    // other type gets showImage, while both branches use the same attachment
                    // preview url.
                    urlMap.put("url", UrlServiceUtils.getAttachmentPreviewUrl(url));
                    map.put("displayFlag", "showOther");
                } else {
                    urlMap.put("url", UrlServiceUtils.getAttachmentPreviewUrl(url));
                    map.put("displayFlag", "showImage");
                }

                urlList.add(urlMap);
                // The list always holds exactly one entry, the url map built above.
                map.put("list", urlList);
                customcontrol.setData(map);
            }
        }
    }
}

/*
 * Shows a modal list of files for one download job and opens file URLs in the browser. The
 * download button opens every checked row, and a hyperlink on a file name opens that single row.
 * beforeBindData fills the entry grid from the "fileDetail" map passed in the form's custom
 * parameters. Both download paths read the "type" custom parameter to decide how a row's stored
 * service_url becomes an openable address. The grid rows are the only state shared between filling
 * and downloading.
 */
package kd.imc.rim.formplugin.downloadcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class BatchDownloadFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Both button keys must be registered here or click never receives their events; the
        // cancel button only closes the view.
        this.addClickListeners("download_btn","cancel_btn");
        EntryGrid entryEntity = this.getControl("entryentity");
        // Hyperlink clicks on grid cells are routed to hyperLinkClick below.
        entryEntity.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object type  = customParams.get("type");
        Object src = evt.getSource();
        // Click events from anything other than a Button are ignored.
        if (!(src instanceof Button)) {
            return;
        }
        Button btn = (Button) src;
        String key = btn.getKey();
        if("download_btn".equals(key)){
                //执行下载
            EntryGrid entryEntity = this.getControl("entryentity");
            int[] selectRows = entryEntity.getSelectRows();
            // With nothing checked, an error is shown and no URL is opened.
            if(selectRows.length == 0){
                this.getView().showErrorNotification("请至少选择一条任务进行下载！");
                return;
            }
            IEntryOperate model = entryEntity.getModel();
            // One openUrl per checked row, so selecting three rows opens three downloads.
            for(int selectRow : selectRows){
                DynamicObject entry = (DynamicObject) model.getEntryRowEntity("entryentity", selectRow);
                String  service_url   = entry.getString("service_url");
                // "excel" URLs are opened as stored; any other type, including a missing one, is
                // first resolved through getAttachmentFullUrl.
                if("excel".equals(type)){
                    this.getView().openUrl(service_url);
                }else{
                    this.getView().openUrl(UrlServiceUtils.getAttachmentFullUrl(service_url));
                }
            }
        }else if("cancel_btn".equals(key)){
               this.getView().close();
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        // 此处取平台参数设置
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int size = entryEntity.size();
        // Only the row at index 0 is removed, so any further rows already in the grid stay ahead
        // of the appended ones.
        if(size >= 1){
            entryEntity.remove(0);
        }
        JSONObject fileDetail = (JSONObject) customParams.get("fileDetail");

        // Each key of fileDetail becomes one row: the key is shown as the file name and its value
        // becomes the row's service_url, which the download paths later open.
        for(String fileName : fileDetail.keySet()){
           DynamicObject dynamicObject = entryEntity.addNew();
           dynamicObject.set("filename",fileName);
           dynamicObject.set("service_url",fileDetail.get(fileName));
        }

    }

    public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object type  = customParams.get("type");
        String fieldName = paramHyperLinkClickEvent.getFieldName();
        // Hyperlinks on other columns are ignored; only the file name column downloads its row,
        // using the same excel-or-resolved URL rule as the button.
        if(fieldName.equals("filename")){
            int i = paramHyperLinkClickEvent.getRowIndex();
            //执行下载
            EntryGrid entryEntity = this.getControl("entryentity");
            IEntryOperate model = entryEntity.getModel();
            DynamicObject entry = (DynamicObject) model.getEntryRowEntity("entryentity", i);
            String  service_url   = entry.getString("service_url");
            if("excel".equals(type)){
                this.getView().openUrl(service_url);
            }else{
                this.getView().openUrl(UrlServiceUtils.getAttachmentFullUrl(service_url));
            }
        }
    }
}

/*
 * Fills a card entry with one row per attachment passed in the form's custom parameter
 * "attachArray", and shows a preview of the selected row in a custom control. afterCreateNewData
 * builds the rows and then previews row 0. Each later row click calls showImage with the clicked
 * row index. showImage reads the row's stored url and file type back from the model, not from the
 * original JSON. It then sends one preview url, the page id and a display flag to the control as a
 * single JSON payload.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 附件查看界面
 */
public class FpzsViewAttachPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String KEY_ENTRYENTITY = "entryentity";


    @Override
    public void registerListener(EventObject e) {
        // The plugin registers itself as the row-click listener on the card entry, so
        // entryRowClick runs when a user picks an attachment.
        CardEntry cardEntry = getView().getControl(KEY_ENTRYENTITY);
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The raw parameter is serialized to a JSON string and parsed again, so each element can
        // be read with the JSONObject getters below whatever form the parameter arrived in.
        JSONArray attachArray = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get("attachArray")));

        // With no attachments, no rows are created and showImage is never called, so nothing is
        // previewed.
        if (!CollectionUtils.isEmpty(attachArray)) {
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject attach = attachArray.getJSONObject(i);
                int row = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
                // The sequence is 1-based: the first attachment (i = 0) gets fseq 1.
                this.getModel().setValue("fseq", i + 1, row);
                //优先取快照
                String url = attach.getString("snapshotUrl");
                // A null or empty snapshotUrl falls back to localUrl. For example, snapshotUrl ""
                // with localUrl set stores localUrl; if both are empty, an empty url is stored.
                if(StringUtils.isEmpty(url)){
                    url = attach.getString("localUrl");
                }
                this.getModel().setValue("attach_url", url, row);
                this.getModel().setValue("file_type", attach.get("fileType"), row);
                this.getModel().setValue("attach_category",  attach.getLong("attachCategory"), row);
                this.getModel().setValue("attach_name", attach.get("attachName"), row);
                this.getModel().setValue("create_time", attach.get("createTime"), row);
                this.getModel().setValue("attach_remark", attach.get("attachRemark"), row);
            }
            //默认展示第一行
            showImage(0);
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        showImage(row);
    }

    private void showImage(int row) {
        // The row is a 0-based entry index, either 0 from afterCreateNewData or the index of the
        // clicked card.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, row);
        String url = entryRowEntity.getString("attach_url");
        String fileType = entryRowEntity.getString("file_type");
        Map<String, Object> urlMap = new HashMap<>(8);
        // The stored attachment url is turned into a preview url, and the list sent to the control
        // always holds exactly this one entry.
        urlMap.put("url", UrlServiceUtils.getAttachmentPreviewUrl(url));
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        urlList.add(urlMap);

        CustomControl customcontrol = this.getControl("customcontrolap");
        //集合数据
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_show");
        // Only file type "1" selects "showOther". Every other value, including null, is shown as
        // an image.
        if ("1".equals(fileType)) {
            map.put("displayFlag", "showOther");
        } else {
            map.put("displayFlag", "showImage");
        }
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }
}

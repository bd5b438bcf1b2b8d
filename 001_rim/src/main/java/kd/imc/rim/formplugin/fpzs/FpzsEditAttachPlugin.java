/*
 * Shows one attachment's details beside a preview and saves edits to its rim_attach record,
 * handing the values back to the parent form. On new data, showEditView fills the model from one
 * of three sources chosen by the custom parameters: an attachment id looked up in the database,
 * the first entry of a passed attachment list in view-only mode, or the individual parameters. It
 * then sends a preview URL to a custom control. Any property change sets editFlag in the page
 * cache, and the submit click uses that flag to choose between just closing and saving. View-only
 * mode and the attachment-list category disable the fields and hide submit.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.collector.InvoiceCollectEditPlugin;

import org.apache.commons.lang3.StringUtils;

public class FpzsEditAttachPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);

    // 提交按钮Key
    private static String submitButton = "submitbutton";

    @Override
    public void afterCreateNewData(EventObject e) {
        //显示预览界面
        showEditView();

    }

    @Override
    public void registerListener(EventObject e) {
        Button submit = this.getControl(submitButton);
        submit.addClickListener(this);

    }

    /**
     * Every property change, whichever field, marks the form as edited; click() reads this flag,
     * and nothing here sets it back to 0.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //设置修改标识
        this.getPageCache().put("editFlag", "1");

    }

    @Override
    public void click(EventObject evt) {

        // With no flag, or a flag of 0, the form closes without saving and without returning data
        // to the parent.
        String editFlag = this.getPageCache().get("editFlag");
        //如果没有修改，直接关闭页面
        if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
            this.getView().close();
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> returnData = new HashMap<String, Object>(8);

            Object attachName = this.getModel().getValue("attach_name");
            Object attachType = this.getModel().getValue("attach_type");
            Object remark = this.getModel().getValue("attach_remark");
            DynamicObject attachCategory = (DynamicObject) this.getModel().getValue("attach_category");
            // serialNo is taken unchanged from the custom parameters and returned with the edited
            // values.
            returnData.put("serialNo", customParams.get("serialNo"));
            returnData.put("attach_name", attachName);
            returnData.put("attach_type", attachType);
            returnData.put("attach_remark", remark);
            // 更新数据库里面的数据
            String attachIdStr = this.getModel().getValue("attachid").toString();
            // The database is updated only when the model holds an attachment id; without one, the
            // parent still receives name, type and remark but no category values.
            if (StringUtils.isNotBlank(attachIdStr)) {
                Long attachId = Long.valueOf(attachIdStr);
                QFilter idFilter = new QFilter("id", "=", attachId);
                // The record is reloaded with just the fields being changed, and update_time is
                // set to the current time before the update.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach",
                        "id,attach_category,attach_name,attach_type,remark,update_time", new QFilter[]{idFilter});
                //更新数据
                obj.set("attach_name", attachName);
                obj.set("attach_type", attachType);
                obj.set("attach_category", attachCategory);
                obj.set("remark", remark);
                obj.set("update_time", new Date());
                ImcSaveServiceHelper.update(obj);
                // The category's id and simplify_name are added to the returned data only in this
                // branch, after the update.
                returnData.put("attach_category", attachCategory.get("id"));
                returnData.put("attach_category_simplify", attachCategory.get("simplify_name"));

            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 预览控件显示图片方法
     */
    private void showEditView() {
        // attach_sum starts hidden; only the view-only path and the attachment-list category in
        // loadAttachById show it again.
        this.getView().setVisible(false, "attach_sum");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String url = "";
        //判断是否是根据附件id查询附件信息
        Object attachId = customParams.get("attachid");
        // A non-null, non-empty attachid takes priority over the viewAttach flag and over the
        // individual parameters.
        if (!(attachId == null || "".equals(attachId))) {
            //根据id加载附件信息
            url = loadAttachById(attachId);
        } else if ("viewAttach".equals(customParams.get("viewAttach"))) {
            //从列表直接查看附件信息
            JSONArray attachList = (JSONArray) customParams.get("attachInfoList");
            // Only the first element of attachInfoList is shown; an empty or missing list leaves
            // the fields unset and the URL empty.
            if (attachList != null && attachList.size() > 0) {
                JSONObject attachInfo = attachList.getJSONObject(0);
                this.getModel().setValue("attach_category", attachInfo.get("attach_category"));
                this.getModel().setValue("attach_name", attachInfo.get("attach_name"));
                this.getModel().setValue("attach_type", attachInfo.get("attach_type"));
                this.getModel().setValue("attach_remark", attachInfo.get("remark"));
                Object update_time = attachInfo.get("update_time");
                // A Long time stamp is formatted as yyyy-MM-dd HH:mm:ss; any other value is stored
                // as it came.
                if (update_time instanceof Long) {
                    Date updateTime = new Date((Long) update_time);
                    update_time = DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss");
                }
                this.getModel().setValue("upload_date", update_time);
                this.getModel().setValue("attachid", attachInfo.get("id"));
                // Inside this branch the list is non-empty, so attach_sum becomes the list size.
                this.getModel().setValue("attach_sum", attachList.size() == 0 ? 1 : attachList.size());
                Object create_time = attachInfo.get("create_time");
                if (create_time instanceof Long) {
                    Date createTime = new Date((Long) create_time);
                    create_time = DateUtils.format(createTime, "yyyy-MM-dd HH:mm:ss");
                }
                this.getModel().setValue("create_time", create_time);
                this.getModel().setValue("file_extension", attachInfo.getString("file_extension"));
                url = attachInfo.getString("attach_url");
            }
            // View-only mode locks the fields and hides submit, so no edits can be saved from it.
            this.getView().setEnable(false,"attach_category","attach_sum",
                    "create_time","attach_name","attach_type","attach_remark");
            this.getView().setVisible(false,"submitbutton");
            this.getView().setVisible( true, "attach_sum");
        } else {
            Object attach_category = customParams.get("attach_category");
            // A missing category defaults to the other-attachment category constant.
            if (attach_category == null) {
                attach_category = AttachConstant.ATTACH_OTHER_CATEGORY_ID;
            }
            this.getModel().setValue("attach_category", attach_category);
            this.getModel().setValue("attach_name", customParams.get("attach_name"));
            this.getModel().setValue("file_extension", customParams.get("file_extension"));
            this.getModel().setValue("attach_type", customParams.get("attach_type"));
            this.getModel().setValue("attach_remark", customParams.get("attach_remark"));
            this.getModel().setValue("upload_date", customParams.get("upload_date"));
            // On this path upload_date fills both the upload date and the create time.
            this.getModel().setValue("create_time", customParams.get("upload_date"));
            this.getModel().setValue("attachid", customParams.get("attachid"));
            url = (String) customParams.get("attach_url");
        }
        List<Map<String, Object>> urlList = new ArrayList<>();
        // 图片列表 准备预览
        HashMap<String, Object> urlMap = new HashMap<String, Object>();
        // When no record was found or the list was empty, url is the empty string and is still
        // passed to the preview helper.
        String previewUrl = UrlServiceUtils.getAttachmentPreviewUrl(url);
        urlMap.put("url", previewUrl);
        urlMap.put("rotateDeg", "");
        urlMap.put("pixel", "");
        urlMap.put("region", "");
        urlList.add(urlMap);

        CustomControl customcontrol = this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_flex_show");
        // The display mode follows the attach_type custom parameter, not the model value: 1 as a
        // number or as "1" gives showOther, while anything else, including a missing parameter
        // (which becomes "null"), gives showImage.
        if ("1".equals(String.valueOf(customParams.get("attach_type")))) {
            // 其他
            map.put("displayFlag", "showOther");
        } else {
            // 图片
            map.put("displayFlag", "showImage");
        }
        // 刷新
        map.put("time", System.currentTimeMillis());
        // The time stamp makes each payload differ from the previous one; setData sends pageId,
        // the one-entry preview list, flex key and display mode to the control together.
        customcontrol.setData(map);
    }

    /**
     * 根据id加载附件信息
     *
     * @param attachId 附件id
     * @return 附件url
     */
    private String loadAttachById(Object attachId) {
        // 获取附件数据
        QFilter filter = new QFilter("id", "=", Long.parseLong(attachId.toString()));
        // The attachment is read with a plain query rather than loaded for editing, and attach_no
        // is fetched to find the other attachments of the same batch.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                "attach_category, attach_name, attach_type,remark,create_time,id,attach_url,file_extension, attach_no", filter.toArray());
        // An unknown id leaves the model unfilled and returns an empty URL, which also skips the
        // bind count and the list-category lock.
        if (dynamicObject == null) {
            return "";
        }
        this.getModel().setValue("attach_category", dynamicObject.get("attach_category"));
        this.getModel().setValue("attach_name", dynamicObject.get("attach_name"));
        this.getModel().setValue("attach_type", dynamicObject.get("attach_type"));
        this.getModel().setValue("attach_remark", dynamicObject.get("remark"));
        this.getModel().setValue("create_time", dynamicObject.get("create_time"));
        this.getModel().setValue("attachid", dynamicObject.get("id"));
        this.getModel().setValue("file_extension", dynamicObject.getString("file_extension"));
        String url = dynamicObject.getString("attach_url");
        String attach_no = dynamicObject.getString("attach_no");
        //需要继续执行 获取同一批次id 来进行统计附件张数
        QFilter attachNoFilter = new QFilter("attach_no", "=", attach_no);
        DynamicObjectCollection attachCollect = QueryServiceHelper.query("rim_attach", "id", new QFilter[]{attachNoFilter});
        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
        // If the attach_no query finds nothing, attach_sum is left unset.
        if (!CollectionUtils.isEmpty(attachCollect)) {
            // attach_sum counts the batch members that checkBind reports as bound, with a floor of
            // 1: a batch of 3 with 2 bound shows 2, and one with none bound shows 1.
            int bindNum = 0;
            if (attachCollect != null && attachCollect.size() > 0) {
                for (DynamicObject attachObject : attachCollect) {
                    Long id = attachObject.getLong("id");
                    //判断该id下是否已经绑定数据
                    boolean isBind = recognitionCheckHelper.checkBind(id);
                    if (isBind) {
                        //已绑定
                        bindNum += 1;
                    }
                }
            }
            this.getModel().setValue("attach_sum", String.valueOf(bindNum == 0 ? 1 : bindNum));
        }

        // Attachments in the attachment-list category open read-only, with submit hidden and
        // attach_sum shown, as in view-only mode.
        Long attach_category = dynamicObject.getLong("attach_category");
        // 附件列表不允许编辑
        if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(attach_category)) {
            this.getView().setEnable(false,"attach_category","attach_sum",
                    "create_time","attach_name","attach_type","attach_remark");
            this.getView().setVisible(false,"submitbutton");
            this.getView().setVisible( true, "attach_sum");
        }


        return url;
    }
}

/*
 * Shows a single attachment record from rim_attach, with a preview image, and lets the user edit
 * its name and remark or delete it. initData loads the record by the "id" custom param and stores
 * the name and remark twice: once as the editable fields and once as original_ copies, which
 * cancel uses to restore them. Any property change sets the editFlag page-cache entry;
 * submitAttach reads it to decide whether there is anything to save. After a save or a delete, the
 * form returns a JSON object to its parent. When the freshAttachNum param is true,
 * refreshParentViewAttachCnt also writes the change into the parent view's own entry and page
 * cache.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

public class H5AttachDetailPlugin extends AbstractMobFormPlugin {

    private static final String EDIT_BUTTON = "edit_button"; // 编辑按钮
    private static final String DELETE_BUTTON = "delete"; // 删除按钮
    private static final String CONFIRM_BUTTON = "confirm"; // 确认按钮
    private static final String CANCEL_BUTTON = "cancel"; // 取消按钮

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initData();
    }

    @Override
    public void registerListener(EventObject e) {
        Button editButton = (Button) this.getControl(EDIT_BUTTON);
        editButton.addClickListener(this);
        Button deleteButton = (Button) this.getControl(DELETE_BUTTON);
        deleteButton.addClickListener(this);
        Button confirmButton = (Button) this.getControl(CONFIRM_BUTTON);
        confirmButton.addClickListener(this);
        Button cancelButton = (Button) this.getControl(CANCEL_BUTTON);
        cancelButton.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.getPageCache().put("editFlag", "1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (EDIT_BUTTON.equals(control.getKey())) {
            // Only the remark is left enabled here, because showEdit enables attach_name again
            // right away.
            getView().setEnable(false, "attach_name");
            this.showEdit();
        }
        if (DELETE_BUTTON.equals(control.getKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            this.getView().showConfirm("删除后数据将无法恢复，是否确认删除？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delCallBack"), btnNameMaps);
        }
        // submitAttach may stop with a no-change tip or a blank-name error. The form closes only
        // while attach_name is non-empty, so a blank name keeps the form open with its error
        // shown.
        if (CONFIRM_BUTTON.equals(control.getKey())) {
            this.submitAttach();
            if (!ObjectUtils.isEmpty(this.getModel().getValue("attach_name"))) {
                this.getView().close();
            }
        }
        if (CANCEL_BUTTON.equals(control.getKey())) {
            // Cancel restores the values kept in the original_ fields by buildDetailData, which
            // throws away unsaved edits and returns to the detail panel.
            this.getModel().setValue("attach_name", this.getModel().getValue("original_attach_name"));
            this.getModel().setValue("remark", this.getModel().getValue("original_remark"));
            this.showDetail();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("delCallBack".equals(callBackId)) {
                this.deleteAttach();
                this.buildReturnData("delete");
                this.getView().close();
            }
        }
    }

    /**
     * Saves a changed name and remark to the rim_attach row and sends the result back to both the
     * parent and its entry.
     */
    private void submitAttach() {
        String editFlag = this.getPageCache().get("editFlag");
        // A missing or "0" editFlag means no property changed since the form opened, so nothing is
        // saved.
        if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
            this.getView().showTipNotification("数据未作改动");
            this.showDetail();
            return;
        }
        // The attachment id is held in the attachid field as set by initData and is parsed back to
        // a Long for the query.
        String attachIdStr = this.getModel().getValue("attachid").toString();
        Long attachId = Long.parseLong(attachIdStr);
        QFilter idFilter = new QFilter("id", "=", attachId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach", "id, attach_name, remark, update_time", new QFilter[]{idFilter});
        Object attachNameObj = this.getModel().getValue("attach_name");
        Object remarkObj = this.getModel().getValue("remark");
        String attachName = "";
        String remark = "";
        // A blank name is rejected before anything is written. A blank remark is saved as an empty
        // string.
        if (ObjectUtils.isEmpty(attachNameObj)) {
            this.getView().showErrorNotification("附件名不能为空");
            return;
        }  else {
            attachName = attachNameObj.toString();
        }
        if (!ObjectUtils.isEmpty(remarkObj)) {
            remark = remarkObj.toString();
        }
        obj.set("attach_name", attachName);
        obj.set("remark", remark);
        obj.set("update_time", new Date());
        ImcSaveServiceHelper.update(obj);
        // The original_ copies are reset to the saved values, so a later cancel goes back to what
        // was saved, not to what was first loaded.
        this.buildDetailData(attachName, remark);
        this.showDetail();
        this.buildReturnData("edit");
        this.refreshParentViewAttachCnt("update", attachId, attachName, remark);
    }

    private void deleteAttach() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        Long attachId = Long.parseLong(this.getModel().getValue("attachid").toString());
        // serialNo comes from the custom params and is passed to the delete as it is.
        String serialNo = (String)parentCustomParams.get("serialNo");
        AttachSaveService.deleteAttach(attachId, serialNo);
        this.refreshParentViewAttachCnt("delete", attachId, null, null);
    }

    private void buildReturnData(String returnType) {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // rowIndex is taken from the opener's params and sent back unchanged, so the parent can
        // find the row the result belongs to.
        Object rowIndex = parentCustomParams.get("rowIndex");
        JSONObject returnData = new JSONObject();
        returnData.put("type", returnType);
        returnData.put("rowIndex", rowIndex);
        returnData.put("attach_name", this.getModel().getValue("attach_name"));
        returnData.put("remark", this.getModel().getValue("remark"));
        this.getView().returnDataToParent(returnData);
    }

    private void showDetail() {
        getView().setEnable(false, "attach_name");
        getView().setEnable(false, "remark");
        this.getView().setVisible(false, "edit_pannel");
        this.getView().setVisible(true, "detail_pannel");
    }

    private void showEdit() {
        getView().setEnable(true, "attach_name");
        getView().setEnable(true, "remark");
        this.getView().setVisible(true, "edit_pannel");
        this.getView().setVisible(false, "detail_pannel");
    }

    /**
     * Loads the record named by the "id" param and shows it read-only with the edit panel hidden.
     */
    private void initData() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        long id = Long.parseLong(parentCustomParams.get("id").toString());
        Boolean allowEdit = (Boolean) parentCustomParams.get("allowEdit");
        // Only an explicit false hides the edit and detail panels; a missing allowEdit param
        // leaves them visible.
        if (allowEdit != null && !allowEdit) {
            this.getView().setVisible(false, "edit_flex");
            this.getView().setVisible(false,"detail_pannel");
        }
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                "create_time, attach_name, remark, attach_url, attach_type, snapshot_url, icon_url", idFilter.toArray());
        // When no row matches, an error is shown and the fields stay empty.
        if(ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification("数据库中找不到附件该附件信息");
            return;
        }
        String attachName = dynamicObject.getString("attach_name");
        Date createTime = dynamicObject.getDate("create_time");
        String attachUrl;
        AttachQueryService attachQueryService = new AttachQueryService();
        attachUrl = attachQueryService.getAttachUrl(dynamicObject);
        String remark = dynamicObject.getString("remark");
        this.showInvoiceImage(attachUrl);
        this.getModel().setValue("create_time", createTime);
        this.getModel().setValue("attachid", id);
        this.buildDetailData(attachName, remark);
        //初始化时，附件名称与备注不可编辑
        getView().setEnable(false, "attach_name");
        getView().setEnable(false, "remark");
        this.getView().setVisible(false, "edit_pannel");
    }

    private void showInvoiceImage(String url) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        // 如果是最新的，直接是服务器预览图片,url 就是标准的url,不需要处理
        String previewUrl = UrlServiceUtils.getAttachmentPreviewUrl(url);
        // A preview URL that starts with http is used as it is for both the thumbnail and the full
        // image. Otherwise a non-empty stored path is made into a relative download link, for
        // example path p gives "attachment/download.do?path=p".
        if (previewUrl.startsWith("http")) {
            urlMap.put("localUrl", previewUrl);
            urlMap.put("snapshotUrl", previewUrl);
        }else {
            if (StringUtils.isNotEmpty(url)) {
                url = "attachment/download.do?path=" + url;
            }
            urlMap.put("snapshotUrl", url);
            urlMap.put("localUrl", url);
        }
        urlMap.put("rotationAngle", 0);
        urlList.add(urlMap);
        CustomControl customControl = (CustomControl)this.getControl("viewinvoice_custom");
        JSONObject controlData = new JSONObject();
        controlData.put("pageId", this.getView().getPageId());
        controlData.put("list", urlList);
        controlData.put("flexKey", "#invoice_attach_show");
        controlData.put("displayFlag", "cuteImage");
        // The current time makes the payload different on every call, even when the URL is the
        // same.
        controlData.put("time", System.currentTimeMillis());
        customControl.setData(controlData);
    }

    private void buildDetailData(String attachName, String remark) {
        this.getModel().setValue("attach_name", attachName);
        this.getModel().setValue("original_attach_name", attachName);
        this.getModel().setValue("remark", remark);
        this.getModel().setValue("original_remark", remark);
        getView().setEnable(false, "attach_name");
        getView().setEnable(false, "remark");
    }

    /**
     * Writes an update or delete into the parent view. The custom params name the parent's entry,
     * its name and remark fields, and the row index. It returns early when freshAttachNum is
     * missing or false, or when attachId is null.
     */
    private void refreshParentViewAttachCnt(String action, Long attachId, String attachName, String remark) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isEmpty(customParams.get("freshAttachNum")) || (Boolean) customParams.get("freshAttachNum") == false || attachId == null) {
            return;
        }
        IFormView parentView = this.getView().getParentView();
        String entryEntityFiled = (String) customParams.get("entryentity");
        int row = (int)customParams.get("row");
        if (StringUtils.equals("update", action)) {
            String attachNameFiled = (String) customParams.get("attach_name");
            String remarkFiled = (String) customParams.get("attach_remark");
            parentView.getModel().setValue(attachNameFiled, attachName, row);
            parentView.getModel().setValue(remarkFiled, remark, row);
        } else if (StringUtils.equals("delete", action)) {
            List<Long> ids = Lists.newArrayList();
            // The parent keeps its attachment ids as a JSON list in the "attachIds" page-cache
            // entry. The deleted id is filtered out of that list, so a cached list of 5 and 7
            // becomes just 5 when 7 is deleted. A blank cache entry starts from an empty list.
            String cacheValue = (String) parentView.getPageCache().get("attachIds");
            if (StringUtils.isNotBlank(cacheValue)) {
                ids = JSON.parseObject(cacheValue, List.class);
            }
            List<Long>[] idsfinal = new List[]{ids};
            List<Long> attachIds = Lists.newLinkedList();
            attachIds.add(attachId);
            idsfinal[0] = (List) idsfinal[0].stream().filter((b) -> {
                return attachId.longValue() != b.longValue();
            }).collect(Collectors.toList());
            String indexPageId = (String) customParams.get("indexPageId");
            //后端删除
            AbstractOperateService.deleteSelected(indexPageId, null, attachIds);
            //前端删除
            parentView.getPageCache().remove("attachIds");
            parentView.getPageCache().put("attachIds", JSON.toJSONString(idsfinal[0]));
            // The rewritten cache and the removed row bring the parent's data and screen into line
            // with the delete.
            parentView.getModel().deleteEntryRows(entryEntityFiled, new int[]{ row });
            parentView.updateView();
        }
        // Sends the parent view's pending changes to the client, so the update or removed row
        // appears without a reload.
        this.getView().sendFormAction(parentView);
    }

}

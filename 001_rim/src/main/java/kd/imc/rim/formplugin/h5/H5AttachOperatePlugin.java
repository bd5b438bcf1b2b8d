/*
 * Drives a mobile action popup for one attachment row, with edit, delete and cancel buttons on a
 * panel. The opener supplies attachId, rowIndex and serialNo as custom parameters, and click reads
 * the first two on every button press. Edit hides the panel and opens the rim_h5_attach_edit
 * modal, which closes this popup as its parent when it finishes. Delete opens the
 * rim_h5_common_confirm modal; when that modal closes with the right button, the attachment is
 * deleted through AttachSaveService and a payload typed "delete" with the id and row is returned
 * before this popup closes. A message box answered Yes under callback id delCallBack runs the same
 * deletion with ids taken from the box's custom value.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.invoice.query.AttachSaveService;

public class H5AttachOperatePlugin extends AbstractMobFormPlugin {

    private static final String EDIT_BUTTON = "edit";
    private static final String DELETE_BUTTON = "delete";
    private static final String CANCEL_BUTTON = "cancel";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //编辑、删除、取消按钮
        this.addClickListeners(new String[]{EDIT_BUTTON, DELETE_BUTTON, CANCEL_BUTTON});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //传入的附件id 和行号
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // Both values are read before the button is identified, so cancel depends on them too:
        // attachId must be a Long, and a missing rowIndex throws when unboxed.
        Long attachId = (Long) parentCustomParams.get("attachId");
        int rowIndex = (Integer) parentCustomParams.get("rowIndex");
        Control control = (Control) evt.getSource();
        if (EDIT_BUTTON.equals(control.getKey())) {
            //隐藏当前的按钮
            this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            this.showEditAttach(attachId, rowIndex);
        }
        if (DELETE_BUTTON.equals(control.getKey())) {
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            // 获取MobileFormShowParameter对象的实例
            parameter.setFormId("rim_h5_common_confirm"); // 设置表单ID
            // This action id is the key closedCallBack checks to recognise the confirmation form's
            // result.
            CloseCallBack callBack = new CloseCallBack(this, "rim_h5_common_confirm");
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal); // 设置打开方式为模态对话框
            // 设置Modal窗口在中心位置
            Map<String, String> myOwnOpenStyle = new HashMap<>(1);
            myOwnOpenStyle.put("position", "center");
            parameter.getOpenStyle().setCustParam(myOwnOpenStyle);
            // 创建自定义参数映射
            Map<String, Object> customerParam = new HashMap<>(1);
            // 添加自定义参数到映射中
            customerParam.put("msg", "删除后数据将无法恢复，是否确认删除？");
            // 设置自定义参数到FormShowParameter对象中
            parameter.setCustomParams(customerParam);
            // 显示表单
            this.getView().showForm(parameter);
        }
        if (CANCEL_BUTTON.equals(control.getKey())) {
            //取消
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            if ("delCallBack".equals(callBackId)) {
                // On this path the ids come from the message box's custom value JSON, not from the
                // form parameters; a blank value shows a tip and deletes nothing.
                if (StringUtils.isBlank(e.getCustomVaule())) {
                    this.getView().showTipNotification("找不到需要删除的附件信息");
                    return;
                }
                JSONObject customParam = JSONObject.parseObject(e.getCustomVaule());
                Long attachId = customParam.getLong("attachId");
                int rowIndex = customParam.getInteger("rowIndex");
                //进行附件的删除操作并关闭界面回传
                this.deleteSingleAttach(attachId);
                JSONObject returnData = new JSONObject();
                returnData.put("attachId", attachId);
                returnData.put("rowIndex", rowIndex);
                returnData.put("type", DELETE_BUTTON);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        } else if (MessageBoxResult.No.equals(e.getResult())) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("rim_h5_common_confirm".equals(closedCallBackEvent.getActionId())) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // The confirm form returns the pressed button as a string: left_button closes the
            // popup, and right_button confirms deletion. Any other result, including null, leaves
            // this popup open.
            if ("left_button".equals(returnData)) {
                this.getView().close();
            }
            if ("right_button".equals(returnData)) {
                //确认删除
                Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
                Long attachId = (Long) parentCustomParams.get("attachId");
                int rowIndex = (Integer) parentCustomParams.get("rowIndex");
                //进行附件的删除操作并关闭界面回传
                this.deleteSingleAttach(attachId);
                // The payload has the same shape as the delCallBack path, so the opener receives
                // one format for both deletion routes, with rowIndex identifying the row.
                JSONObject backData = new JSONObject();
                backData.put("attachId", attachId);
                backData.put("rowIndex", rowIndex);
                backData.put("type", DELETE_BUTTON);
                this.getView().returnDataToParent(backData);
                this.getView().close();
            }
        }

    }

    /**
     * 显示编辑附件
     *
     * @param attachId
     */
    private void showEditAttach(Long attachId, int rowIndex) {
        // The edit form reads the attachment as "id", not "attachId", along with rowIndex, so
        // these keys must match what H5AttachEditPlugin reads.
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        // 附件编辑界面
        showAttachEditForm.setFormId("rim_h5_attach_edit");
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> myOwnOpenStyle = new HashMap<>(1);
        myOwnOpenStyle.put("position", "center");
        showAttachEditForm.getOpenStyle().setCustParam(myOwnOpenStyle);
        // 创建自定义参数映射
        Map<String, Object> customerParam = new HashMap<>(3);
        customerParam.put("id", attachId);
        customerParam.put("rowIndex", rowIndex);
        showAttachEditForm.setCustomParams(customerParam);
        // The callback is keyed rim_h5_attach_edit, but closedCallBack acts only on the
        // confirmation form's key.
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_edit");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    private Boolean deleteSingleAttach(Long attachId) {
        // An id that StringUtils.isBlank treats as blank returns FALSE without deleting; otherwise
        // the id and the opener's serialNo go to deleteAttach, and TRUE is returned once that call
        // returns.
        if (StringUtils.isBlank(attachId)) {
            return Boolean.FALSE;
        }
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        String serialNo = (String) parentCustomParams.get("serialNo");
        AttachSaveService.deleteAttach(attachId, serialNo);
        return Boolean.TRUE;

    }

    private void initData() {
        // The button panel is made visible when the popup's data is created, so each new popup
        // starts with edit, delete and cancel shown.
        this.getView().setVisible(Boolean.TRUE, "flexpanelap");
    }

}

/*
 * Lets a mobile user change the name and remark of one rim_attach record, identified by the "id"
 * custom parameter its opener passes in. On creation the current name and remark are loaded into
 * the model, and any later property change sets editFlag "1" in the page cache, which confirm
 * requires before saving. Confirm checks the name, writes name, remark and update time back, gives
 * the parent view and this view a JSON payload typed "edit" with the row index, then closes both.
 * Cancel closes the parent view and this view without saving.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;

/**
 * 附件编辑
 */
public class H5AttachEditPlugin extends AbstractMobFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //确认按钮
        Button confirmButton = (Button) this.getControl("confirm");
        confirmButton.addClickListener(this);
        //取消按钮
        Button cancelButton = (Button) this.getControl("cancel");
        cancelButton.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any field change, whichever field it is, marks the form as edited; submitData reads this
        // flag, and a missing flag counts the same as "0".
        this.getPageCache().put("editFlag", "1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("confirm".equals(control.getKey())) {
            this.submitData();
        } else if ("cancel".equals(control.getKey())) {
            //关闭上一个界面 并且关闭当前的界面
            this.getView().getParentView().close();
            this.getView().close();
        }
    }

    /**
     * 提交数据保存
     */
    private void submitData() {
        // Without a recorded change nothing is written and both views stay open, even when the
        // user presses confirm.
        String editFlag = this.getPageCache().get("editFlag");
        if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
            this.getView().showTipNotification("数据未作改动");
            return;
        }
        Object attachNameObj = this.getModel().getValue("attach_name");
        if (ObjectUtils.isEmpty(attachNameObj)) {
            this.getView().showErrorNotification("附件名称不能为空");
            return;
        }
        String attachName = attachNameObj.toString();
        // An empty remark is saved as an empty string, not null.
        String remark = "";
        if (!ObjectUtils.isEmpty(this.getModel().getValue("remark"))) {
            remark = this.getModel().getValue("remark").toString();
        }
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // rowIndex falls back to 0 when the opener passes none; it is only echoed back in the
        // payload so the caller can find the matching row.
        int rowIndex = 0;
        if (!ObjectUtils.isEmpty(parentCustomParams.get("rowIndex"))) {
            rowIndex = Integer.parseInt(parentCustomParams.get("rowIndex").toString());
        }
        // 当前选中的附件id
        long id = Long.parseLong(parentCustomParams.get("id").toString());
        // The id read just above is required: a missing value throws on toString and a non-numeric
        // one throws NumberFormatException, both before any database access.
        QFilter idFilter = new QFilter("id", "=", id);
        // 修改一个数据
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach", "id, attach_name, remark, update_time",
                new QFilter[]{idFilter});
        // Only the four selected fields are loaded, and saving, returning data and closing happen
        // only when the record exists; otherwise no message is shown and the views stay open.
        if (!ObjectUtils.isEmpty(obj)) {
            // 更新备注
            obj.set("remark", remark);
            // 更新附件名称
            obj.set("attach_name", attachName);
            // 更新时间
            obj.set("update_time", new Date());
            // 保存修改后的数据
            ImcSaveServiceHelper.update(obj);
            JSONObject newAttachData = new JSONObject();
            newAttachData.put("attach_name", attachName);
            newAttachData.put("remark", remark);
            newAttachData.put("rowIndex", rowIndex);
            newAttachData.put("type", "edit");
            // The same payload is set as return data on both the parent view and this view before
            // either is closed, so it can travel through this editor and through the form beyond
            // the parent.
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().returnDataToParent(newAttachData);
            }
            this.getView().returnDataToParent(newAttachData);
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().close();
            }
            this.getView().close();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //通过附件弹窗里控制按钮接收到传入进来的附件id
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // 当前选中的附件id
        long id = Long.parseLong(parentCustomParams.get("id").toString());
        // id从父界面获取
        QFilter idFilter = new QFilter("id", "=", id);
        // The record is read here only to fill the form; submitData loads it again with loadSingle
        // before updating.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach", "create_time, attach_name, remark",
                idFilter.toArray());
        if (ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification("数据库中找不到附件该附件信息");
            return;
        }
        String attachName = dynamicObject.getString("attach_name");
        String remark = dynamicObject.getString("remark");
        // 初始化数据
        this.getModel().setValue("attach_name", attachName);
        this.getModel().setValue("remark", remark);
    }
}

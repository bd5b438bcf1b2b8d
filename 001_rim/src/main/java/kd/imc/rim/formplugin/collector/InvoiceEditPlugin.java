/*
 * Edits the identifying fields of an unverified invoice and runs verification again. On creation
 * it loads the rim_invoice_uncheck record named by the invoiceId custom parameter and copies its
 * code, number, date and amount into the form. On btnok it loads the record again and overwrites
 * those fields and the check code with the form values. It then runs UnCheckListCheckTask
 * synchronously, returning "success" to the parent and closing on success, or showing the error
 * code and description on failure.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.check.UnCheckListCheckTask;
import kd.imc.rim.common.message.exception.MsgException;

public class InvoiceEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoiceId = customParams.get("invoiceId");
        DynamicObject object = BusinessDataServiceHelper.loadSingle(invoiceId, "rim_invoice_uncheck");
        // When no record is found the form fields stay empty.
        if (object != null) {
            this.getModel().setValue("invoice_code", object.getString("invoice_code"));
            this.getModel().setValue("invoice_no", object.getString("invoice_no"));
            this.getModel().setValue("invoice_date", object.get("invoice_date"));
            this.getModel().setValue("invoice_amount", object.get("invoice_amount"));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object invoiceId = customParams.get("invoiceId");
            DynamicObject object = BusinessDataServiceHelper.loadSingle(invoiceId, "rim_invoice_uncheck");
            object.set("invoice_code", this.getModel().getValue("invoice_code"));
            object.set("invoice_no", this.getModel().getValue("invoice_no"));
            object.set("invoice_date", this.getModel().getValue("invoice_date"));
            object.set("check_code", this.getModel().getValue("check_code"));
            object.set("invoice_amount", this.getModel().getValue("invoice_amount"));
            // The edited values go to the task only through this in-memory object; whether they
            // are stored depends on the task.
            UnCheckListCheckTask task = new UnCheckListCheckTask(RequestContext.get(), object);
            JSONObject result = null;
            try {
                // call() runs on the current request. Any exception is wrapped in a MsgException
                // carrying the failure text.
                result = task.call();
            } catch (Exception e) {
                throw new MsgException(e, "查验失败");
            }
            if (ResultContant.isSuccess(result)) {
                this.getView().returnDataToParent("success");
                this.getView().close();
            } else {
                this.getView().showTipNotification("查验失败：" + result.getString("errcode") + result.getString("description"), 2000);
            }
        }
    }
}

/*
 * Lists invoices that failed import, taken from a JSON array string in the invoiceFailedList
 * custom parameter. Each non-empty element becomes one row of import_fail_list. Most fields are
 * read under a snake_case key first and a camelCase key as fallback, so elements with either
 * naming style fill the same columns. When the element gives no invoiceType, the type is inferred
 * from code and number. The other overridden hooks do nothing.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

public class InvoiceFailListPlugin extends AbstractFormPlugin {

    private static final String importFailList = "import_fail_list";

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    private void initView() {
        String failInvoiceStr = (String) this.getView().getFormShowParameter().getCustomParam("invoiceFailedList");
        // A null or empty parameter shows a "no failed invoices" tip and adds no rows.
        if (StringUtils.isEmpty(failInvoiceStr)) {
            this.getView().showTipNotification("无失败发票");
            return;
        }
        JSONArray failInvoice = JSONArray.parseArray(failInvoiceStr);
        for (int i = 0; i < failInvoice.size(); i++) {
            // Null or empty elements are skipped, so the row count can be less than the array
            // size.
            if (!ObjectUtils.isEmpty(failInvoice.getJSONObject(i))) {
                JSONObject importFail = failInvoice.getJSONObject(i);
                int row = getModel().createNewEntryRow(importFailList);
                // For the AIR_INVOICE type, the code and number columns come from eticket_no and
                // print_num instead of invoiceCode and invoiceNo.
                if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(importFail.getLong("invoiceType"))) {
                    getModel().setValue("invoicecode", importFail.getString("eticket_no"), row);
                    getModel().setValue("invoiceno", importFail.getString("print_num"), row);
                } else {
                    getModel().setValue("invoicecode", importFail.getString("invoiceCode"), row);
                    getModel().setValue("invoiceno", importFail.getString("invoiceNo"), row);
                }
                // invoice_date is tried first, and invoiceDate is used only when that is null.
                Date invoice_date = importFail.getDate("invoice_date");
                if (invoice_date == null) {
                    invoice_date = importFail.getDate("invoiceDate");
                }
                getModel().setValue("invoicedate", invoice_date, row);
                String invoice_amount = importFail.getString("invoice_amount");
                if (StringUtils.isEmpty(invoice_amount)) {
                    invoice_amount = importFail.getString("invoiceAmount");
                }
                getModel().setValue("invoiceamount", invoice_amount, row);
                String check_code = importFail.getString("check_code");
                if (StringUtils.isEmpty(check_code)) {
                    check_code = importFail.getString("checkCode");
                }
                getModel().setValue("checkcode", check_code, row);
                // A missing invoiceType is inferred by InvoiceConvertUtils from invoiceCode and
                // invoiceNo and then mapped through InputInvoiceTypeEnum.
                Long invoiceType = importFail.getLong("invoiceType");
                if (invoiceType == null) {
                    String awsInvoiceType = InvoiceConvertUtils.checkInvoiceType(importFail.getString("invoiceCode"), importFail.getString("invoiceNo"));
                    invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
                }
                // The type name is written only when a type was resolved; otherwise the column
                // stays blank.
                if (!ObjectUtils.isEmpty(invoiceType)) {
                    getModel().setValue("invoicetype", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), row);
                }
                getModel().setValue("reason", importFail.getString("reason"), row, row);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}

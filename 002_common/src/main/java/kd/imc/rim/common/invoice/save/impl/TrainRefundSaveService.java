/*
 * Saves train refund-fee invoices by mapping the incoming JSON onto a stored invoice object, using
 * the printed number as the record's identity. getInvoiceDynamicObject looks up an existing record
 * by tenant and number, then either reloads it or creates a fresh one. The two field setters then
 * fill that object, and each runs the inherited mapping first so that the values written here take
 * precedence.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * @description 退票费发票保存
 */
public class TrainRefundSaveService extends InvoiceSaveService {
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        super.setInvoiceFieldValue(invoiceJson, invoice);
        invoice.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        invoice.set("number", invoiceJson.getString("number"));
        invoice.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        invoice.set("voucher_title", invoiceJson.getString("voucherTitle"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        super.setMainFieldValue(invoiceJson, invoice);
        // This runs after the inherited main mapping, so the main record's invoice number is the
        // JSON number, the same value used for lookup and as the bill number.
        invoice.set("invoice_no", invoiceJson.getString("number"));
    }
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String invoiceType = InputInvoiceTypeEnum.getEntity(super.invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter invoiceFilter0 = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceFilter1 = new QFilter("number", "=", invoiceJson.getString("number"));
        // Only the id is fetched here; the full object is loaded separately below when a match
        // exists.
        DynamicObject invoiceInfoObj = QueryServiceHelper.queryOne(invoiceType, "id", new QFilter[]{invoiceFilter0, invoiceFilter1});
        DynamicObject invoice = null;
        if (null == invoiceInfoObj) {
                invoice = BusinessDataServiceHelper.newDynamicObject(invoiceType);
                // A new record gets the current tenant so that the lookup above can find it on
                // later saves.
                invoice.set("tenant_no", tenantNo);
                setSerialNo(invoiceJson, invoice);
        } else {
            invoice = BusinessDataServiceHelper.loadSingle(invoiceInfoObj.get("id"), invoiceType);
        }
        return invoice;
    }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        return invoiceJson.getString("number");
    }

}

/*
 * Fills a quota invoice's record from JSON on top of the inherited fields, and fills the
 * main-table record with no invoice date at all.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * 定额发票
 */
public class QuotaSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("place", invoiceJson.getString("place"));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        //定额发票不设置主表发票日期
        invoiceJson.put("invoiceDate",null);
        // The caller's JSON is changed in place before the inherited method reads it, so that
        // method sees no date; any later read of invoiceDate from this same JSON also gets null.
        super.setMainFieldValue(invoiceJson, dynamicObject);
        // Cleared again after the inherited call, so nothing that method stored in invoice_date
        // survives.
        dynamicObject.set("invoice_date", null);
    }

}

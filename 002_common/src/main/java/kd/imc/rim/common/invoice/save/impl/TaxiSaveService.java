/*
 * Fills a taxi invoice's record from JSON on top of the inherited fields. It adds the code,
 * number, date, licence, mileage, price, boarding times and total. The main-table record gets only
 * what the inherited method sets.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * 的士发票
 */
public class TaxiSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("license_number", invoiceJson.getString("licenseNumber"));
        // Mileage and price are read as BigDecimal, while the boarding and alighting times below
        // are kept as plain strings.
        dynamicObject.set("mileage", invoiceJson.getBigDecimal("mileage"));
        dynamicObject.set("place", invoiceJson.getString("place"));
        dynamicObject.set("price", invoiceJson.getBigDecimal("price"));
        dynamicObject.set("time_get_off", invoiceJson.getString("timeGetOff"));
        dynamicObject.set("time_get_on", invoiceJson.getString("timeGetOn"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
    }

    /**
     * Delegates only; no taxi-specific main-table field is added.
     */
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
    }
}

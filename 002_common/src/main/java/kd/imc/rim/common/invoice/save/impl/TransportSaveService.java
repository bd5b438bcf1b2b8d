/*
 * Maps a transport invoice's JSON onto its stored object: it calls the inherited mapping, then
 * copies each transport field under its column name with no fallback between keys. Record lookup,
 * the bill number and the main fields are left to inherited behaviour, since setMainFieldValue
 * only delegates.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * @description 运输发票保存
 */
public class TransportSaveService extends InvoiceSaveService {
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        super.setInvoiceFieldValue(invoiceJson, invoice);
        invoice.set("insurance_premium", invoiceJson.getBigDecimal("insurancePremium"));
        invoice.set("invoice_code", invoiceJson.getString("invoiceCode"));
        invoice.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        invoice.set("invoice_no", invoiceJson.getString("invoiceNo"));
        invoice.set("passenger_name", invoiceJson.getString("passengerName"));
        // The seatNo key feeds the seat_grade column; no separate seat grade key is read.
        invoice.set("seat_grade", invoiceJson.getString("seatNo"));
        invoice.set("currency", invoiceJson.getString("currency"));
        invoice.set("sequence_no", invoiceJson.getString("sequenceNo"));
        invoice.set("station_get_off", invoiceJson.getString("stationGetOff"));
        invoice.set("station_get_on", invoiceJson.getString("stationGetOn"));
        invoice.set("tax_rate", invoiceJson.getBigDecimal("taxRate"));
        invoice.set("time", invoiceJson.getString("time"));
        invoice.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        invoice.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        invoice.set("train_num", invoiceJson.getString("trainNum"));
        invoice.set("customer_id_no", invoiceJson.getString("customerIdNo"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        // Adds nothing to the inherited main mapping; this override only delegates.
        super.setMainFieldValue(invoiceJson, invoice);
    }

}

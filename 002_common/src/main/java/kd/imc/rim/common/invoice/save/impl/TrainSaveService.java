/*
 * Saves railway ticket invoices from JSON and resolves several fields from alternative keys,
 * because sources name them differently. An existing ticket is identified by tenant, train number
 * and sequence number. getInvoiceDynamicObject, getBillNo and setInvoiceFieldValue all choose the
 * sequence number by the same rule: printingSequenceNo when it is present, otherwise sequenceNo.
 * Keeping that rule identical in every place is what lets a resaved ticket match its earlier
 * record. The field setters run the inherited mapping first and then overwrite it with
 * ticket-specific values.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * @description 火车票发票保存
 */
public class TrainSaveService extends InvoiceSaveService {
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        super.setInvoiceFieldValue(invoiceJson, invoice);
        invoice.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        // The travel date falls back to the invoice date when the JSON has none, so travel_date is
        // filled whenever invoiceDate is.
        Date travelDate = invoiceJson.getDate("travelDate");
        if(travelDate == null){
            travelDate = invoiceJson.getDate("invoiceDate");
        }
        invoice.set("travel_date", travelDate);
        invoice.set("passenger_name", invoiceJson.getString("passengerName"));
        String customerIdNo = invoiceJson.getString("customerIdNo");  //证件号码
        String customerIdentityNum = invoiceJson.getString("customerIdentityNum"); //旅客身份证件号码
        // customerIdentityNum wins over customerIdNo; the latter is used only when the former is
        // empty.
        String idNum = StringUtils.isEmpty(customerIdentityNum) ? customerIdNo : customerIdentityNum;
        invoice.set("customer_id_no", idNum);
        String seatGrade = invoiceJson.getString("seatGrade");
        String seat = invoiceJson.getString("seat");
        // seatGrade takes precedence, and seat is used only when seatGrade is empty.
        String seat_grade = StringUtils.isEmpty(seatGrade) ? seat : seatGrade;
        invoice.set("seat_grade", seat_grade);
        String printingSequenceNo = invoiceJson.getString("printingSequenceNo");
        String sequenceNo = invoiceJson.getString("sequenceNo");
        // This uses the same preference as the lookup key and the bill number: with
        // printingSequenceNo empty and sequenceNo "A1", sequence_no becomes "A1".
        String invoiceNo = StringUtils.isEmpty(printingSequenceNo) ? sequenceNo : printingSequenceNo;
        invoice.set("sequence_no", invoiceNo);
        invoice.set("station_get_off", invoiceJson.getString("stationGetOff"));
        invoice.set("station_get_on", invoiceJson.getString("stationGetOn"));
        invoice.set("tax_rate", invoiceJson.getBigDecimal("taxRate"));
        invoice.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        invoice.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        invoice.set("train_num", invoiceJson.getString("trainNum"));
        invoice.set("train_time", invoiceJson.getString("trainTime"));
    }
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        super.setMainFieldValue(invoiceJson, invoice);
        // The train number is stored as the invoice code, and the sequence number keys are passed
        // in the same order as the preference used elsewhere in this class.
        invoice.set("invoice_code", invoiceJson.getString("trainNum"));
        invoice.set("invoice_no", getJSONValue(invoiceJson, String.class, "printingSequenceNo", "sequenceNo"));
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String invoiceType = InputInvoiceTypeEnum.getEntity(super.invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject invoiceInfoObj = null;

        String printingSequenceNo = invoiceJson.getString("printingSequenceNo");
        String sequenceNo = invoiceJson.getString("sequenceNo");
        // This must match how sequence_no is written in setInvoiceFieldValue; otherwise a saved
        // ticket would not be found again and a second record would be created.
        String invoiceNo = StringUtils.isEmpty(printingSequenceNo) ? sequenceNo : printingSequenceNo;
        QFilter invoiceFilter0 = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceFilter1 = new QFilter("train_num", "=", invoiceJson.getString("trainNum"));
        QFilter invoiceFilter2 = new QFilter("sequence_no", "=", invoiceNo);
        invoiceInfoObj = QueryServiceHelper.queryOne(invoiceType, "id", new QFilter[]{invoiceFilter0, invoiceFilter1, invoiceFilter2});

        DynamicObject invoice = null;
        if (null == invoiceInfoObj) {
            invoice = BusinessDataServiceHelper.newDynamicObject(invoiceType);
            invoice.set("tenant_no", tenantNo);
            // Only new records get the tenant and a serial number here; a reloaded record keeps
            // the values it already holds.
            setSerialNo(invoiceJson, invoice);
        } else {
            invoice = BusinessDataServiceHelper.loadSingle(invoiceInfoObj.get("id"), invoiceType);
        }
        return invoice;
    }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        String printingSequenceNo = invoiceJson.getString("printingSequenceNo");
        String sequenceNo = invoiceJson.getString("sequenceNo");
        // This returns the same value that setInvoiceFieldValue stores in sequence_no.
        String billNo = StringUtils.isEmpty(printingSequenceNo) ? sequenceNo : printingSequenceNo;
        return billNo;
    }
}

/*
 * Copies the fields of a motor vehicle invoice from a JSON invoice onto its entity.
 * setInvoiceFieldValue first lets the base InvoiceSaveService write the shared fields and then
 * sets the vehicle, buyer, seller, tax office and amount fields from the JSON. setMainFieldValue
 * only adds the remark to the base main fields. Most values are copied directly, so a missing JSON
 * key stores null; the amount and the tax rate follow their own fallback rules.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class MotorSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        // 基础字段
        super.setInvoiceFieldValue(invoice, dynamicObject);
        // Vehicle, buyer and drawer values are plain strings taken under matching camel-case keys.
        dynamicObject.set("brand_model", invoice.getString("brandModel"));
        dynamicObject.set("buyer_cardno", invoice.getString("buyerCardno"));
        dynamicObject.set("buyer_name", invoice.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
        // The certificate and inspection numbers are read through the inherited getJSONValue,
        // which is given two alternative keys for each field.
        dynamicObject.set("certificate_num", getJSONValue(invoice, String.class, "certificateNum", "certificateNo"));
        dynamicObject.set("commodity_inspection_num", getJSONValue(invoice, String.class, "commodityInspectionNum", "commodityInspectionNo"));
        dynamicObject.set("drawer", invoice.getString("drawer"));
        dynamicObject.set("engine_num", invoice.getString("engineNum"));
        dynamicObject.set("import_certificate", invoice.getString("importCertificate"));
        // The amount is first taken from "amount" and is replaced by "invoiceAmount" when "amount"
        // is empty or missing; for example {"invoiceAmount":"100.00"} with no "amount" stores
        // 100.00.
        dynamicObject.set("invoice_amount", invoice.getBigDecimal("amount"));
        if(StringUtils.isEmpty(invoice.getString("amount"))){
            dynamicObject.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
        }
        dynamicObject.set("invoice_code", invoice.getString("invoiceCode"));
        dynamicObject.set("invoice_date", invoice.getDate("invoiceDate"));
        dynamicObject.set("invoice_no", invoice.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoice.getString("invoiceStatus"));
        // The seat limit arrives as text and is converted by BigDecimalUtil.transDecimal before it
        // is stored.
        dynamicObject.set("limite_people", BigDecimalUtil.transDecimal(invoice.getString("limitePeople")));
        dynamicObject.set("machine_no", invoice.getString("machineNo"));
        dynamicObject.set("original_invoice_code", invoice.getString("originalInvoiceCode"));
        dynamicObject.set("original_invoice_no", invoice.getString("originalInvoiceNo"));
        dynamicObject.set("over_tax_code", invoice.getString("overTaxCode"));
        dynamicObject.set("producing_area", invoice.getString("producingArea"));
        dynamicObject.set("proxy_mark", invoice.getString("proxyMark"));
        dynamicObject.set("proxy_saler_name", invoice.getString("proxySalerName"));
        dynamicObject.set("proxy_saler_tax_no", invoice.getString("proxySalerTaxNo"));
        dynamicObject.set("remark", invoice.getString("remark"));
        dynamicObject.set("saler_account", invoice.getString("salerAccount"));
        dynamicObject.set("saler_address", invoice.getString("salerAddress"));
        dynamicObject.set("saler_bank_name", invoice.getString("salerBankName"));
        dynamicObject.set("saler_name", invoice.getString("salerName"));
        dynamicObject.set("saler_phone", invoice.getString("salerPhone"));
        dynamicObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
        // The tax rate is written only when present, so an empty rate keeps whatever value the
        // entity already held.
        if (!StringUtils.isEmpty(invoice.getString("taxRate"))){
            dynamicObject.set("tax_rate", invoice.getBigDecimal("taxRate"));
        }
        dynamicObject.set("tax_authority_code", invoice.getString("taxAuthorityCode"));
        dynamicObject.set("tax_authority_name", invoice.getString("taxAuthorityName"));
        dynamicObject.set("total_amount", invoice.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
        // The tonnage is stored as the raw string, unlike the amount fields around it.
        dynamicObject.set("total_ton", invoice.getString("totalTon"));
        dynamicObject.set("vehicle_identification_code", invoice.getString("vehicleIdentificationCode"));
        //vehicle_type
        dynamicObject.set("vehicle_type", invoice.getString("vehicleType"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        //基础属性
        super.setMainFieldValue(invoice, dynamicObject);
        // Only the remark is added to the base main fields, set after the base call so it replaces
        // any remark written there.
        dynamicObject.set("remark", invoice.getString("remark"));
    }

}

/*
 * Saves used-car invoices by copying the JSON fields for auction house, market, buyer, seller and
 * vehicle onto the stored invoice object after the inherited mapping has run. Only the identity
 * numbers get special handling: the buyer and seller ID columns each accept either a personal ID
 * key or a tax number key. Record lookup and bill numbering are inherited unchanged, and
 * setMainFieldValue adds only the remark to the main record.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * @description 二手车发票保存
 */
public class UserCarSaveService extends InvoiceSaveService {
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        super.setInvoiceFieldValue(invoiceJson, invoice);
        invoice.set("auction_address", invoiceJson.getString("auctionAddress"));
        invoice.set("auction_bank_accout", invoiceJson.getString("auctionBankAccout"));
        invoice.set("auction_name", invoiceJson.getString("auctionName"));
        invoice.set("auction_phone_number", invoiceJson.getString("auctionPhoneNumber"));
        invoice.set("auction_taxpayer_id", invoiceJson.getString("auctionTaxpayerId"));
        invoice.set("band_model", invoiceJson.getString("bandModel"));
        invoice.set("buyer_address", invoiceJson.getString("buyerAddress"));
        // The buyer ID column is resolved by the inherited helper from buyerIdNo and buyerTaxNo,
        // passed in that order.
        invoice.set("buyer_id_no", getJSONValue(invoiceJson, String.class, "buyerIdNo", "buyerTaxNo"));
        invoice.set("buyer_name", invoiceJson.getString("buyerName"));
        invoice.set("buyer_phone_number", invoiceJson.getString("buyerPhoneNumber"));
        invoice.set("check_code", invoiceJson.getString("checkCode"));
        invoice.set("drawer", invoiceJson.getString("drawer"));
        invoice.set("invoice_code", invoiceJson.getString("invoiceCode"));
        invoice.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        invoice.set("invoice_no", invoiceJson.getString("invoiceNo"));
        // invoiceStatus is copied as a string, exactly as given, with no check on its value.
        invoice.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        invoice.set("issuing_office", invoiceJson.getString("issuingOffice"));
        invoice.set("license_plate_number", invoiceJson.getString("licensePlateNumber"));
        invoice.set("machine_no", invoiceJson.getString("machineNo"));
        invoice.set("market_address", invoiceJson.getString("marketAddress"));
        invoice.set("market_bank_accout", invoiceJson.getString("marketBankAccout"));
        invoice.set("market_name", invoiceJson.getString("marketName"));
        invoice.set("market_phone_number", invoiceJson.getString("marketPhoneNumber"));
        invoice.set("market_taxpayer_id", invoiceJson.getString("marketTaxpayerId"));
        invoice.set("registration_number", invoiceJson.getString("registrationNumber"));
        invoice.set("remark", invoiceJson.getString("remark"));
        invoice.set("saler_address", invoiceJson.getString("salerAddress"));
        // The seller ID prefers salerIdNo; when that is empty, the value of salerTaxNo is stored
        // instead, and it may itself be null.
        if (StringUtils.isNotEmpty(invoiceJson.getString("salerIdNo"))) {
            invoice.set("saler_id_no", invoiceJson.getString("salerIdNo"));
        } else {
            invoice.set("saler_id_no", invoiceJson.getString("salerTaxNo"));
        }
        invoice.set("saler_name", invoiceJson.getString("salerName"));
        invoice.set("saler_phone_number", invoiceJson.getString("salerPhoneNumber"));
        invoice.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        invoice.set("vehicle_identification_no", invoiceJson.getString("vehicleIdentificationNo"));
        invoice.set("vehicle_management_name", invoiceJson.getString("vehicleManagementName"));
        invoice.set("vehicle_type", invoiceJson.getString("vehicleType"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        super.setMainFieldValue(invoiceJson, invoice);
        // The remark is also written to the main record after the inherited main mapping, so it
        // replaces whatever that mapping set there.
        invoice.set("remark", invoiceJson.getString("remark"));
    }


}

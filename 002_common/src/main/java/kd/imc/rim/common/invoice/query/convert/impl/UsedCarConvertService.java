/*
 * Converts a recognised used car invoice record into the JSON result. setMainField adds
 * verification, deduction, period, file and status values on top of the base converter's fields.
 * setDetailField adds the codes, seller, buyer, auction, market and vehicle details, and derives a
 * red/blue type flag from the total amount. Every value is read from a snake_case key and written
 * as a string under a camelCase key via DynamicObjectUtil.fieldToString.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * Description:二手车
 */
public class UsedCarConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        // The status, authentication and deduction values are copied as stored, with no mapping of
        // their codes.
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period")));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // The page number of the source file is published under the key fileIndex.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        // setDetailField also writes invoiceStatus from the same source key, so whichever method
        // runs second writes an equal value.
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerAddress", DynamicObjectUtil.fieldToString(fileObject.get("saler_address")));
        result.put("salerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_id_no")));
        result.put("salerPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("saler_phone_number")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerAddress", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address")));
        result.put("buyerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_id_no")));
        result.put("buyerPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("buyer_phone_number")));
        // The total is kept as a string so that it can be published unchanged and also tested for
        // its sign below.
        String total_amount = (DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalAmount", total_amount);
        // The amount in words is left blank rather than derived from the total.
        result.put("totalAmountCn", "");
        // The sign test needs a non-empty total that new BigDecimal can parse, and that
        // constructor throws NumberFormatException otherwise. For example, "-1500.00" gives type
        // "1", while "0", "1500.00" or an empty total give "0".
        if (StringUtils.isNotEmpty(total_amount) && new BigDecimal(total_amount).compareTo(BigDecimal.ZERO) < 0) {
            // 1红字，0正常蓝字
            result.put("type", "1");
        } else {
            result.put("type", "0");
        }
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("auctionAddress", DynamicObjectUtil.fieldToString(fileObject.get("auction_address")));
        // The Accout spelling appears in both the source key and the result key, so the source key
        // must match it exactly for the value to be found.
        result.put("auctionBankAccout", DynamicObjectUtil.fieldToString(fileObject.get("auction_bank_accout")));
        result.put("auctionName", DynamicObjectUtil.fieldToString(fileObject.get("auction_name")));
        result.put("auctionPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("auction_phone_number")));
        result.put("auctionTaxpayerId", DynamicObjectUtil.fieldToString(fileObject.get("auction_taxpayer_id")));
        // The vehicle fields from here on are one-to-one copies; a key absent from fileObject
        // reaches fieldToString as null, since Map.get returns null for it.
        result.put("bandModel", DynamicObjectUtil.fieldToString(fileObject.get("band_model")));
        result.put("issuingOffice", DynamicObjectUtil.fieldToString(fileObject.get("issuing_office")));
        result.put("licensePlateNumber", DynamicObjectUtil.fieldToString(fileObject.get("license_plate_number")));
        result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
        result.put("marketAddress", DynamicObjectUtil.fieldToString(fileObject.get("market_address")));
        result.put("marketBankAccout", DynamicObjectUtil.fieldToString(fileObject.get("market_bank_accout")));
        result.put("marketName", DynamicObjectUtil.fieldToString(fileObject.get("market_name")));
        result.put("marketPhoneNumber", DynamicObjectUtil.fieldToString(fileObject.get("market_phone_number")));
        result.put("marketTaxpayerId", DynamicObjectUtil.fieldToString(fileObject.get("market_taxpayer_id")));
        result.put("registrationNumber", DynamicObjectUtil.fieldToString(fileObject.get("registration_number")));
        result.put("vehicleIdentificationNo", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_identification_no")));
        result.put("vehicleManagementName", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_management_name")));
        result.put("vehicleType", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_type")));
        if ("4".equals(getResource())) {
        }
    }

}

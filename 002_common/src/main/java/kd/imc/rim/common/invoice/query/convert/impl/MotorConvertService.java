/*
 * Converts a stored motor-vehicle invoice record into the camelCase fields of a JSON query result,
 * reading values from a map keyed by snake_case column names. Each override first lets the base
 * converter fill its own fields and then puts its own keys, so a key written here replaces any
 * same-named key the base wrote. setMainField adds status, period and file fields. setDetailField
 * adds invoice, party, amount and vehicle fields, and derives the type and proxyMark flags from
 * values it has already put into result.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 机动车转换
 */
public class MotorConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Called first so that every put below wins over a same-named key the base converter
        // writes.
        super.setMainField(result, fileObject);

        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        // Only tax_period is converted with a year-month pattern; the other fields here use the
        // default conversion.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // The result key fileIndex is filled from the page_no column, so the names do not match.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Same ordering as setMainField: the base fields go in first, and the puts below override
        // them.
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // invoiceAmount, invoiceMoney and amount (set further down) all come from the same
        // invoice_amount column, so they always hold identical text.
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("invoiceMoney", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerAddress", DynamicObjectUtil.fieldToString(fileObject.get("saler_address")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("salerBankName", DynamicObjectUtil.fieldToString(fileObject.get("saler_bank_name")));
        result.put("salerPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_phone")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerCardno", DynamicObjectUtil.fieldToString(fileObject.get("buyer_cardno")));
        result.put("amount",  DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        // taxAmount is taken from total_tax_amount, not from a column named tax_amount.
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        // The total is kept in a local because it is also parsed below to choose the type.
        String total_amount = DynamicObjectUtil.fieldToString(fileObject.get("total_amount"));
        result.put("totalAmount", total_amount);
        // totalAmountCn is always blank for this kind of record.
        result.put("totalAmountCn", "");

        // Type "1" is chosen only for a non-empty negative total: "-350.00" compares below zero
        // and gives "1", while "0.00", "1200.00" or an empty string give "0". A non-empty total
        // must parse as a decimal, or the BigDecimal constructor throws NumberFormatException and
        // no later field is put.
        if(StringUtils.isNotEmpty(total_amount) && new BigDecimal(total_amount).compareTo(BigDecimal.ZERO) < 0){
            result.put("type", "1");
        } else {
            result.put("type", "0");
        }
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));

        //代开发票标识
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        // 销售方为国家税务总局、代开都转义成代开
        if (StringUtils.isNotEmpty(result.getString("salerName"))
                && (result.getString("salerName").contains("国家税务") || result.getString("salerName").contains("代开"))) {
            // A seller name that contains either substring forces "1" whatever proxy_mark held;
            // the check reads salerName back from result, so it must stay after that put.
            result.put("proxyMark", "1");
        }
        // The remark check is separate, so proxyMark ends as "1" if either test matches, and keeps
        // the stored proxy_mark only when both miss; nothing here ever lowers it.
        if (StringUtils.isNotEmpty(result.getString("remark")) && result.getString("remark").contains("代开")) {
            result.put("proxyMark", "1");
        }

        // From here on the vehicle and tax-office fields are plain one-to-one copies with the
        // default conversion.
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("brandModel",DynamicObjectUtil.fieldToString(fileObject.get("brand_model")));
        result.put("certificateNum",DynamicObjectUtil.fieldToString(fileObject.get("certificate_num")));
        result.put("commodityInspectionNum",DynamicObjectUtil.fieldToString(fileObject.get("commodity_inspection_num")));
        result.put("engineNum",DynamicObjectUtil.fieldToString(fileObject.get("engine_num")));
        result.put("importCertificate",DynamicObjectUtil.fieldToString(fileObject.get("import_certificate")));
        result.put("invalidDate",DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("limitePeople",DynamicObjectUtil.fieldToString(fileObject.get("limite_people")));
        result.put("machineNo",DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
        result.put("originalInvoiceCode",DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo",DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        result.put("overTaxCode",DynamicObjectUtil.fieldToString(fileObject.get("over_tax_code")));
        result.put("producingArea",DynamicObjectUtil.fieldToString(fileObject.get("producing_area")));
        result.put("taxAuthorityCode",DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_code")));
        result.put("taxAuthorityName",DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_name")));
        // The tax rate is copied as text with no number pattern, so its format is whatever the
        // default conversion gives.
        result.put("taxRate",DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        result.put("totalTon",DynamicObjectUtil.fieldToString(fileObject.get("total_ton")));
        result.put("vehicleIdentificationCode",DynamicObjectUtil.fieldToString(fileObject.get("vehicle_identification_code")));
        result.put("vehicleType",DynamicObjectUtil.fieldToString(fileObject.get("vehicle_type")));

        if ("4".equals(getResource())) {
        }
    }
}

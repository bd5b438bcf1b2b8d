/*
 * Converts a stored general invoice record, keyed by snake_case column names, into the camelCase
 * JSON result after the parent converter runs. setMainField adds deduction-related fields, with
 * tax_period as year-month. setDetailField copies identity, amount and party fields plus entrance,
 * exit, place, payee and time. When getResource() returns "4", it also sets check status and
 * splits amount and tax the same way AirConvertService does, and it writes a fixed trip text.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用发票 返回值转化
 */
public class GeneralConvertService extends InvoiceConvertService {

    /**
     * Adds the same three extra keys as the air converter's main section, after the parent has
     * run.
     */
    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);

        //<br>自定义扩展属性<br>
        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));

    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // <br>自定义扩展属性<br>
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // invoiceAmount and totalAmount both come from total_amount; no invoice_amount column is
        // read here.
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));

        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));


        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("entrance", DynamicObjectUtil.fieldToString(fileObject.get("entrance")));
        result.put("exit", DynamicObjectUtil.fieldToString(fileObject.get("exit")));
        // The time column is exposed as ftime here, and also as time, but only in the resource "4"
        // branch.
        result.put("ftime", DynamicObjectUtil.fieldToString(fileObject.get("time")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("place", DynamicObjectUtil.fieldToString(fileObject.get("place")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));

        // 核验状态：不需要查验，直接标记为已查验
        if ("4".equals(getResource())) {
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            // 金额、税额
            String taxAmount = "0";
            // Example: total "50.00" with tax "5.00" gives taxAmount "5.00" and amount "45.00";
            // with tax empty, amount is "50.00" and taxAmount is "0". With tax present but total
            // empty, this branch leaves amount unwritten.
            if (StringUtils.isNotEmpty(result.getString("totalTaxAmount"))) {
                result.put("taxAmount", result.getString("totalTaxAmount"));
                if (StringUtils.isNotEmpty(result.getString("totalAmount"))) {
                    result.put("amount", result.getBigDecimal("totalAmount")
                            .subtract(result.getBigDecimal("totalTaxAmount"))
                            .setScale(2, RoundingMode.HALF_UP).toString());
                }
            } else {
                result.put("amount", result.getString("totalAmount"));
                result.put("taxAmount", taxAmount);
            }
            // 行程
            result.put("time", DynamicObjectUtil.fieldToString(fileObject.get("time")));
            // Unlike the air converter, no departure and destination are read, so trip is the
            // fixed text 无 (none).
            result.put("trip", "无");
        }
    }

}

/*
 * Converts a recognised transport proof record into the JSON result. The base converter fills the
 * shared fields first. This class then copies the main-level deduction and tax period values and
 * the ticket detail values, each through DynamicObjectUtil.fieldToString. When the inherited
 * getResource() returns "4", the detail step also rewrites the check status, tax and amount
 * fields. It then builds a trip string from values it has just written, so that block must run
 * after those puts.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:运输证明单识别转换器
 */
public class TransportProofConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        // The tax period is formatted with the year-month pattern, unlike the other fields here,
        // which use the default conversion.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("time", DynamicObjectUtil.fieldToString(fileObject.get("time")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        String customerIdentityNum = DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no"));
        result.put("customerIdentityNum", customerIdentityNum);
        // The boarding and alighting stations are each written twice, under entrance/exit and
        // under stationGetOn/stationGetOff, so readers of either key pair see the same values.
        result.put("entrance", DynamicObjectUtil.fieldToString(fileObject.get("station_get_on")));// 上车站
        result.put("exit", DynamicObjectUtil.fieldToString(fileObject.get("station_get_off")));
        result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("station_get_on")));
        result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("station_get_off")));
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        result.put("seatNo", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        result.put("currency", DynamicObjectUtil.fieldToString(fileObject.get("currency")));
        // currencyType reads currency back from result, so it depends on the put just above.
        result.put("currencyType", result.getString("currency"));

        if ("4".equals(getResource())) {
            result.put("checkStatus", "3");

            result.put("totalAmountCn", "");
            String taxAmount = "0";
            // This reads totalTaxAmount from result, which is not among the keys this method
            // writes. When it is present, taxAmount is replaced with it and amount becomes
            // totalAmount minus it at two decimals; for example, 106.00 minus 6.005 gives 99.995,
            // rounded half-up to 100.00.
            if (StringUtils.isNotEmpty(result.getString("totalTaxAmount"))) {
                result.put("taxAmount", result.getString("totalTaxAmount"));
                if (StringUtils.isNotEmpty(result.getString("totalAmount"))) {
                    result.put("amount", result.getBigDecimal("totalAmount").subtract(result.getBigDecimal("totalTaxAmount"))
                            .setScale(2, RoundingMode.HALF_UP).toString());
                }
            } else {
                // Without a total tax amount, the whole total is treated as the amount and the tax
                // is set to "0".
                result.put("amount", result.getString("totalAmount"));
                result.put("taxAmount", taxAmount);
            }
            // The trip joins the two station names with " - ", so stations A and B give "A - B".
            result.put("trip", result.getString("stationGetOn") + " - " + result.getString("stationGetOff"));
        }


    }
}

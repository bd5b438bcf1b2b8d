/*
 * Turns a stored air itinerary record, given as a map keyed by snake_case column names, into the
 * camelCase JSON result. The parent converter fills its fields first, and the itinerary-specific
 * fields are added after it. setMainField adds deduction-related fields. setDetailField copies the
 * travel fields, defaults the ticket-change flag and reuses the e-ticket number as the invoice
 * number. Only when getResource() returns "4" does it also derive check status, the tax and net
 * amount split, an invoice code from the date, a seat class label and a trip text. Both methods
 * write into the same result object, so later steps read back and overwrite keys set earlier.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 航空电子行程单 返回值转化
 */
public class AirConvertService extends InvoiceConvertService {

    /**
     * Runs the parent first so the keys added here override any same-named keys it set; tax_period
     * is rendered with the year-month pattern.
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
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // amount starts equal to total_amount; in the resource "4" branch below it is replaced by
        // total minus tax when both are present, and by the total when tax is absent.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("airNum", DynamicObjectUtil.fieldToString(fileObject.get("air_num")));
        result.put("airTime", DynamicObjectUtil.fieldToString(fileObject.get("air_time")));
        result.put("airportConstructionFee", DynamicObjectUtil.fieldToString(fileObject.get("airport_construction_fee")));
        result.put("carrier", DynamicObjectUtil.fieldToString(fileObject.get("carrier")));
        String customerIdentityNum = DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no"));
        result.put("customerIdentityNum", customerIdentityNum);
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        // passengerName and customerName carry the same customer_name value, just as salesUnitCode
        // and agentCode below both carry agent_code.
        result.put("customerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        result.put("destination", DynamicObjectUtil.fieldToString(fileObject.get("destination")));
        result.put("electronicTicketNum", DynamicObjectUtil.fieldToString(fileObject.get("eticket_no")));
        result.put("endorsement", DynamicObjectUtil.fieldToString(fileObject.get("endorsement")));
        result.put("fillingUnit", DynamicObjectUtil.fieldToString(fileObject.get("filling_unit")));
        result.put("flightNum", DynamicObjectUtil.fieldToString(fileObject.get("flight_num")));
        result.put("fuelSurcharge", DynamicObjectUtil.fieldToString(fileObject.get("fuel_surcharge")));
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("otherTotalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_amount")));
        result.put("placeOfDeparture", DynamicObjectUtil.fieldToString(fileObject.get("place_of_departure")));
        result.put("printNum", DynamicObjectUtil.fieldToString(fileObject.get("print_num")));
        result.put("salesUnitCode", DynamicObjectUtil.fieldToString(fileObject.get("agent_code")));
        result.put("agentCode", DynamicObjectUtil.fieldToString(fileObject.get("agent_code")));
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        result.put("internationalFlag", DynamicObjectUtil.fieldToString(fileObject.get("international_flag")));

        // 如果未提取到临近改签信息，默认传1
        String ticketChanges = DynamicObjectUtil.fieldToString(fileObject.get("ticket_changes"));
        // StringUtils.isEmpty is true for both null and "", so a missing or blank extraction
        // becomes "1".
        if (StringUtils.isEmpty(ticketChanges)) {
            ticketChanges = "1";
        }
        result.put("ticketChanges", ticketChanges);
        // 发票号码
        result.put("invoiceNo", result.getString("electronicTicketNum"));
        // 核验状态：不需要查验，直接标记为已查验
        if ("4".equals(getResource())) {
            // This branch reads totalAmount, totalTaxAmount, invoiceDate and invoiceAmount back
            // from result, so it must stay after the puts above.
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            result.put("seatGradeName", convertSeatName(DynamicObjectUtil.fieldToString(fileObject.get("seat_grade"))));

            String taxAmount = "0";
            // With tax present, amount becomes total minus tax rounded half-up to two places, e.g.
            // total "100.00" and tax "9.00" give "91.00"; with tax empty, amount is the total and
            // taxAmount is "0".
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
            // invoiceCode is the invoice date with every hyphen removed, so a yyyy-MM-dd value
            // becomes the eight digits yyyyMMdd.
            result.put("invoiceCode", result.getString("invoiceDate").replaceAll("-", ""));
            // amount can only be empty here when totalAmount was empty; it then falls back to
            // invoiceAmount.
            if (StringUtils.isEmpty(result.getString("amount"))) {
                result.put("amount", DynamicObjectUtil.fieldToString(result.getString("invoiceAmount")));
            }
            // 行程
            result.put("trip", result.getString("placeOfDeparture") + " - " + result.getString("destination"));
        }
    }

    /**
     * Maps a seat grade code to a cabin label, case-insensitively: "F" gives first class (头等舱),
     * "C" gives business class (公务舱), any other non-empty code gives economy (经济舱), and a null or
     * empty grade gives "".
     */
    private static String convertSeatName(String seatGrade) {
        String seatGradeName = "";
        if (StringUtils.isNotEmpty(seatGrade)) {
            if ("F".equalsIgnoreCase(seatGrade)) {
                seatGradeName = "头等舱";
            } else if ("C".equalsIgnoreCase(seatGrade)) {
                seatGradeName = "公务舱";
            } else {
                seatGradeName = "经济舱";
            }
        }
        return seatGradeName;
    }
}

/*
 * Checks incoming invoice JSON for required fields and well-formed values, and rebuilds it under
 * snake_case keys. checkMust reads the external "invoiceType" code and maps it through
 * InputInvoiceTypeEnum to an internal Long type. From that type, and from the isEdit flag for
 * several types, it picks one of the required-field sets below. checkHaveNull then returns the
 * first missing field as a "2001" failure, or null when all are present. checkFieldFormat checks
 * the date, check code and amount formats, and returns a "2002" failure or null. conver copies
 * fields into a new object through small per-type helpers that all end in copyValue.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;

import org.apache.commons.lang.StringUtils;

public class InvoiceCheckUtils {

    /**
     * Last required set for the VAT and used-car branch, applied after that branch's per-type
     * extra checks have passed.
     */
    private static final Set<String> SPECIAL_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate"));

    /**
     * Shared by the general paper and general electronic types; both report under the general
     * paper type's name.
     */
    private static final Set<String> GENERAL_PAPER_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));

    /**
     * Used when isEdit is true; the non-edit set TAXI_INVOICE_MUST_INPUT is the same minus
     * "place".
     */
    private static final Set<String> TAXI_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "place"));

    /**
     * Edit-mode train set uses printingSequenceNo and the two station fields, while the non-edit
     * set uses sequenceNo and passengerName, so one payload can pass in one mode and fail in the
     * other.
     */
    private static final Set<String> TRAIN_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "trainNum", "printingSequenceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));

    /**
     * Edit-mode air set asks for electronicTicketNum, but the non-edit set and conver both use the
     * key "eticketNo".
     */
    private static final Set<String> AIR_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "electronicTicketNum", "printNum", "invoiceDate", "invoiceAmount", "totalAmount", "otherTotalTaxAmount", "placeOfDeparture", "destination"));

    /**
     * Quota invoices need no invoiceDate in either mode; only the edit set adds "place".
     */
    private static final Set<String> QUOTA_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount", "place"));

    private static final Set<String> TRANSPORT_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));

    private static final Set<String> ROAD_BRIDGE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));

    /**
     * Applied for tax-proof types whatever the isEdit flag is.
     */
    private static final Set<String> TAX_PROOF_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "buyerTaxNo", "taxPaidProofNo", "invoiceDate", "totalAmount"));

    private static final Set<String> BOAT_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));

    /**
     * The smallest set: only the type and the total amount are required.
     */
    private static final Set<String> OTHER_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "totalAmount"));

    private static final Set<String> HGJKS_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceNo", "invoiceDate", "totalAmount"));

    /**
     * Train refunds are keyed by "number" rather than an invoice code and number.
     */
    private static final Set<String> TRAIN_REFUND_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "number", "totalAmount"));

    private static final Set<String> FINANCIAL_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount", "invoiceDate"));

    /**
     * Used for both electric VAT types, which return before any check-code or invoiceAmount check
     * and need no invoiceCode.
     */
    private static final Set<String> ELECTRIC_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceNo", "invoiceDate", "totalAmount"));

    private static final Set<String> TAXI_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));

    private static final Set<String> TRAIN_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "trainNum", "sequenceNo", "invoiceDate", "totalAmount", "passengerName"));

    private static final Set<String> AIR_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "eticketNo", "printNum", "totalAmount", "invoiceDate", "customerName"));

    private static final Set<String> QUOTA_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount"));

    private static final Set<String> TRANSPORT_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));

    private static final Set<String> ROAD_BRIDGE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));

    private static final Set<String> BOAT_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));

    /**
     * In non-edit mode, customs-type records need customDeclarationNo and totalTaxAmount in place
     * of invoiceNo and totalAmount.
     */
    private static final Set<String> HGJKS_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "customDeclarationNo", "invoiceDate", "totalTaxAmount"));

    /**
     * Public allowed-value sets for callers; each includes the empty string, so a contains check
     * on a blank value passes.
     */
    public static final Set<String> EXPENSE_STATUS_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "30", "60", "65", ""));

    public static final Set<String> ZERO_FOUR_CHECK = Collections.unmodifiableSet(Sets.newHashSet("0", "1", "2", "3", "4", ""));

    public static final Set<String> ONE_FIVE_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "2", "3", "4", "5", ""));

    public static final Set<String> ONE_TWO_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "2", ""));

    public static final Set<String> ZERO_ONE_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "0", ""));

    public static final Set<String> ZERO_TWO_CHECK = Collections.unmodifiableSet(Sets.newHashSet("0", "1", "2", ""));

    /**
     * Same as the three-argument form with needCheckCode set to true, so the check code is
     * required for the types listed there.
     */
    public static ApiResult checkMust(JSONObject invoice, boolean isEdit) {
        return checkMust(invoice, isEdit, true);
    }

    /**
     * Branches are tried in order, and the first matching type returns. Each type comparison is
     * written as getCode().equals(invoiceType), so a type that matches no branch falls through to
     * the final "2002" failure. Because every required set is a HashSet, which missing field gets
     * reported first depends on hash iteration order, not the order written in the set.
     */
    public static ApiResult checkMust(JSONObject invoice, boolean isEdit, boolean needCheckCode) {
        String awsType = invoice.getString("invoiceType");
        // isBlank treats an absent key, an empty string and a whitespace-only value alike, and all
        // give "2001".
        if (StringUtils.isBlank(awsType)) {
            return ApiResult.fail("发票类型为空", "2001");
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        if (Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType) || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
            // Electric VAT types return here, so they skip the check-code, invoiceAmount and
            // SPECIAL_MUST checks below.
            if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                return checkHaveNull(ELECTRIC_INVOICE_MUST, invoice, "全电发票");
            }
            //需要校验校验码
            if (needCheckCode && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType))) {
                // A one-field set reuses checkHaveNull, so the message carries this type's own
                // name rather than the generic VAT label.
                ApiResult result = checkHaveNull(Sets.newHashSet("checkCode"), invoice, type.getName());
                if (result != null) {
                    return result;
                }
            }
            // Special electronic, special paper and motor invoices must also carry invoiceAmount
            // before the shared VAT fields are checked.
            if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                ApiResult result = checkHaveNull(Sets.newHashSet("invoiceAmount"), invoice, type.getName());
                if (result != null) {
                    return result;
                }
            }
            // Used-car invoices enter this branch through the extra condition above and must also
            // carry totalAmount.
            if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
                ApiResult result = checkHaveNull(Sets.newHashSet("totalAmount"), invoice, type.getName());
                if (result != null) {
                    return result;
                }
            }
            // Example: an ordinary paper invoice with checkCode present but invoiceCode blank
            // passes the check-code step and then fails here with "2001" naming invoiceCode.
            return checkHaveNull(SPECIAL_MUST, invoice, "增值税发票");
        }
        if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType) || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            return checkHaveNull(GENERAL_PAPER_MUST, invoice, InputInvoiceTypeEnum.GENERAL_PAPER.getName());
        }
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            // isEdit true selects the larger edit set; false selects the _INPUT set. The same
            // pattern repeats for the train, air, quota, transport, road-bridge, boat and customs
            // types.
            if (isEdit) {
                return checkHaveNull(TAXI_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TAXI_INVOICE.getName());
            } else {
                return checkHaveNull(TAXI_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.TAXI_INVOICE.getName());
            }
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            if (isEdit) {
                return checkHaveNull(TRAIN_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TRAIN_INVOICE.getName());
            } else {
                return checkHaveNull(TRAIN_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.TRAIN_INVOICE.getName());
            }
        }
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            if (isEdit) {
                return checkHaveNull(AIR_INVOICE_MUST, invoice, InputInvoiceTypeEnum.AIR_INVOICE.getName());
            } else {
                return checkHaveNull(AIR_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.AIR_INVOICE.getName());
            }
        }
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            if (isEdit) {
                return checkHaveNull(QUOTA_INVOICE_MUST, invoice, InputInvoiceTypeEnum.QUOTA_INVOICE.getName());
            } else {
                return checkHaveNull(QUOTA_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.QUOTA_INVOICE.getName());
            }
        }
        if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            if (isEdit) {
                return checkHaveNull(TRANSPORT_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TRANSPORT_INVOICE.getName());
            } else {
                return checkHaveNull(TRANSPORT_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.TRANSPORT_INVOICE.getName());
            }
        }
        if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            if (isEdit) {
                return checkHaveNull(ROAD_BRIDGE_MUST, invoice, InputInvoiceTypeEnum.ROAD_BRIDGE.getName());
            } else {
                return checkHaveNull(ROAD_BRIDGE_MUST_INPUT, invoice, InputInvoiceTypeEnum.ROAD_BRIDGE.getName());
            }
        }
        // Tax proofs, other, financial and train-refund types use one set regardless of isEdit.
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            return checkHaveNull(TAX_PROOF_MUST, invoice, InputInvoiceTypeEnum.TAX_PROOF.getName());
        }
        if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            if (isEdit) {
                return checkHaveNull(BOAT_INVOICE_MUST, invoice, InputInvoiceTypeEnum.BOAT_INVOICE.getName());
            } else {
                return checkHaveNull(BOAT_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.BOAT_INVOICE.getName());
            }
        }
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            return checkHaveNull(OTHER_INVOICE_MUST, invoice, InputInvoiceTypeEnum.OTHER_INVOICE.getName());
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            if (isEdit) {
                return checkHaveNull(HGJKS_INVOICE_MUST, invoice, InputInvoiceTypeEnum.HGJKS.getName());
            } else {
                return checkHaveNull(HGJKS_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.HGJKS.getName());
            }
        }
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            return checkHaveNull(FINANCIAL_INVOICE_MUST, invoice, InputInvoiceTypeEnum.FINANCIAL_INVOICE.getName());
        }
        if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            return checkHaveNull(TRAIN_REFUND_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TRAIN_REFUND.getName());
        }
        return ApiResult.fail("发票类型不在标准范围", "2002");
    }

    /**
     * A field fails when its value is null or a blank string. Any other value type, such as a
     * number 0, false or an empty array, counts as present. Example: {"invoiceNo":"  "} fails,
     * while {"totalAmount":0} passes. A null return means every field is present, so callers must
     * null-check the result.
     */
    private static ApiResult checkHaveNull(Set<String> fields, JSONObject data, String invoiceTypeName) {
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)) {
                return ApiResult.fail(invoiceTypeName + "缺少必录参数：" + field, "2001");
            }
            if (value instanceof String && StringUtils.isBlank((String) value)) {
                return ApiResult.fail(invoiceTypeName + "缺少必录参数：" + field, "2001");
            }
        }
        return null;
    }

    /**
     * Checks only the format of values that are present; a missing date or check code is left to
     * checkMust. Returns the first "2002" failure in this order: date, check code, amounts.
     */
    public static ApiResult checkFieldFormat(JSONObject invoice) {
        String invoiceDate = invoice.getString("invoiceDate");
        if (StringUtils.isNotBlank(invoiceDate)) {
            // A new local formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe, across threads.
            SimpleDateFormat dataFormater = new SimpleDateFormat("yyyy-MM-dd");
            // Non-lenient parsing rejects out-of-range parts, such as month 13, instead of rolling
            // them over into the next year.
            dataFormater.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            try {
                // parse with a ParsePosition returns null instead of throwing, and stops at the
                // first character it cannot use. The index test rejects trailing text, such as a
                // time after the date. The thrown ParseException only routes both cases into the
                // catch below.
                if (dataFormater.parse(invoiceDate, position) == null || position.getIndex() != invoiceDate.length()) {
                    throw new ParseException(invoiceDate, position.getErrorIndex());
                }
            } catch (ParseException e) {
                return ApiResult.fail("发票日期格式错误", "2002");
            }
        }

        String checkCode = invoice.getString("checkCode");
        // Only the length is checked: a present check code must be exactly 6 characters, of any
        // kind.
        if (StringUtils.isNotBlank(checkCode) && checkCode.length() != 6) {
            return ApiResult.fail("校验码格式错误", "2002");
        }
        // Each getBigDecimal call is made only for the exception it may throw; a value fastjson
        // cannot convert to a number, such as "12a", lands in the catch. An absent amount field
        // converts to null and passes.
        try {
            List<String> amountFields = InvoiceCollectField.getAmountField();
            for (String amountField : amountFields) {
                invoice.getBigDecimal(amountField);
            }
        } catch (Exception e) {
            return ApiResult.fail("金额字段格式错误", "2002");
        }
        return null;
    }

    public static void enIDNum(DynamicObject invoice) {

    }

    /**
     * Builds a fresh object and never writes to source. invoice_type holds the mapped Long, not
     * the external code. Every later key is added only when the source value is non-null, so
     * absent inputs leave no key rather than a null one.
     */
    public static JSONObject conver(JSONObject source) {
        JSONObject result = new JSONObject();
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(source.getString("invoiceType"));
        result.put("invoice_type", invoiceType);
        // These keys, and the expense and voucher keys copied next, are added for every type,
        // including types that match no branch below.
        copyValue(source, result, "invoiceIndex", "invoiceIndex");
        copyValue(source, result, "expenseInfo", "expenseInfo");
        copyValue(source, result, "voucherInfo", "voucherInfo");
        convertExpense(source, result);
        convertVouch(source, result);
        // Uses the same VAT-or-used-car test as checkMust. This is the only branch that converts
        // line items and sets needClear.
        if (Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType) || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "checkCode", "check_code");
            copyValue(source, result, "invoiceAmount", "invoice_amount");
            copyValue(source, result, "invoiceStatus", "invoice_status");
            convertItems(source, result);
            converHead(source, result);
            convertTaxAndName(source, result);
            convertOrg(source, result);
            convertTransportOffset(source, result);
            // convertInvoiceOffset also copies total_tax_amount and tax_period through
            // convertTaxAmount.
            convertInvoiceOffset(source, result);
            convertOriginalState(source, result);
        } else if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)) {
            copyValue(source, result, "totalTaxAmount", "total_tax_amount");
            converHead(source, result);
            convertTaxAndName(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "timeGetOn", "time_get_on");
            copyValue(source, result, "timeGetOff", "time_get_off");
            copyValue(source, result, "mileage", "mileage");
            convertOriginalState(source, result);
            converHead(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // Train records carry no invoice code or number; converDateAndAmount supplies only the
            // amount and date.
            copyValue(source, result, "trainNum", "train_num");
            copyValue(source, result, "sequenceNo", "sequence_no");
            convertSeatGrade(source, result);
            convertOriginalState(source, result);
            converDateAndAmount(source, result);
            convertTaxAmount(source, result);
            convertStationAndPassenger(source, result);
            convertTransportOffset(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "eticketNo", "eticket_no");
            copyValue(source, result, "printNum", "print_num");
            copyValue(source, result, "customerName", "customer_name");
            copyValue(source, result, "invoiceAmount", "invoice_amount");
            copyValue(source, result, "placeOfDeparture", "place_of_departure");
            copyValue(source, result, "destination", "destination");
            copyValue(source, result, "customerIdNo", "customer_id_no");
            convertAirOther(source, result);
            convertSeatGrade(source, result);
            converDateAndAmount(source, result);
            convertOriginalState(source, result);
            convertTransportOffset(source, result);
            convertTaxAmount(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "invoiceCode", "invoice_code");
            copyValue(source, result, "invoiceNo", "invoice_no");
            copyValue(source, result, "totalAmount", "total_amount");
            copyValue(source, result, "place", "place");
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "customerIdNo", "customer_id_no");
            convertTransportOffset(source, result);
            convertTaxAmount(source, result);
            convertStationAndPassenger(source, result);
            converHead(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            copyValue(source, result, "entrance", "entrance");
            copyValue(source, result, "exit", "exit");
            copyValue(source, result, "time", "time");
            converHead(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            // Buyer tax number comes from convertBuyerTaxNo alone, without the seller and buyer
            // names.
            copyValue(source, result, "taxPaidProofNo", "tax_paid_proof_no");
            convertBuyerTaxNo(source, result);
            converDateAndAmount(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            copyValue(source, result, "customDeclarationNo", "custom_declaration_no");
            copyValue(source, result, "deptName", "dept_name");
            copyValue(source, result, "effectiveTaxAmount", "effective_tax_amount");
            converDateAndAmount(source, result);
            convertInvoiceOffset(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "invoicingPartyCode", "invoicing_party_code");
            copyValue(source, result, "invoicingPartyName", "invoicing_party_name");
            copyValue(source, result, "payerPartyCode", "payer_party_code");
            copyValue(source, result, "payerPartyName", "payer_party_name");
            converHead(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {


        }
        // A type that matches no branch still returns invoice_type and the common keys copied
        // above.
        return result;
    }

    /**
     * Adds code and number plus the date and amount pair; used by the branches that have an
     * invoice code.
     */
    private static void converHead(JSONObject source, JSONObject result) {
        copyValue(source, result, "invoiceCode", "invoice_code");
        copyValue(source, result, "invoiceNo", "invoice_no");
        converDateAndAmount(source, result);
    }

    private static void converDateAndAmount(JSONObject source, JSONObject result) {
        copyValue(source, result, "totalAmount", "total_amount");
        copyValue(source, result, "invoiceDate", "invoice_date");
    }

    private static void convertOriginalState(JSONObject source, JSONObject result) {
        copyValue(source, result, "originalState", "original_state");
    }

    private static void convertSeatGrade(JSONObject source, JSONObject result) {
        copyValue(source, result, "seatGrade", "seat_grade");
    }

    private static void convertTaxAndName(JSONObject source, JSONObject result) {
        copyValue(source, result, "salerName", "saler_name");
        copyValue(source, result, "salerTaxNo", "saler_tax_no");
        copyValue(source, result, "buyerName", "buyer_name");
        convertBuyerTaxNo(source, result);
    }

    private static void convertBuyerTaxNo(JSONObject source, JSONObject result) {
        copyValue(source, result, "buyerTaxNo", "buyer_tax_no");
    }

    /**
     * "tax_org" is read under the same snake_case name, unlike most source keys here.
     */
    private static void convertOrg(JSONObject source, JSONObject result) {
        copyValue(source, result, "resource", "resource");
        copyValue(source, result, "org", "org");
        copyValue(source, result, "tax_org", "tax_org");
    }

    private static void convertAirOther(JSONObject source, JSONObject result) {
        copyValue(source, result, "airportConstructionFee", "airport_construction_fee");
        copyValue(source, result, "fuelSurcharge", "fuel_surcharge");
        copyValue(source, result, "insurancePremium", "insurance_premium");
    }

    /**
     * Shared by the VAT, train, air, transport and boat branches.
     */
    private static void convertTransportOffset(JSONObject source, JSONObject result) {
        copyValue(source, result, "transportDeduction", "transport_deduction");
        copyValue(source, result, "effectiveTaxAmount", "effective_tax_amount");
    }

    private static void convertStationAndPassenger(JSONObject source, JSONObject result) {
        copyValue(source, result, "stationGetOn", "station_get_on");
        copyValue(source, result, "stationGetOff", "station_get_off");
        copyValue(source, result, "passengerName", "passenger_name");
    }

    /**
     * Both source spellings map to authenticate_flag. authenticateFlag is copied second, so it
     * overwrites when both are non-null. When only authenticateTlag is present, its value is kept.
     */
    private static void convertInvoiceOffset(JSONObject source, JSONObject result) {
        copyValue(source, result, "deductionFlag", "deduction_flag");
        copyValue(source, result, "deductionPurpose", "deduction_purpose");
        copyValue(source, result, "notDeductibleType", "not_deductible_type");
        copyValue(source, result, "authenticateTlag", "authenticate_flag");
        copyValue(source, result, "authenticateFlag", "authenticate_flag");
        copyValue(source, result, "selectTime", "select_time");
        copyValue(source, result, "authenticateTime", "authenticate_time");
        convertTaxAmount(source, result);
    }

    private static void convertTaxAmount(JSONObject source, JSONObject result) {
        copyValue(source, result, "totalTaxAmount", "total_tax_amount");
        copyValue(source, result, "taxPeriod", "tax_period");
    }

    /**
     * needClear is set even when there are no items. The "items" key is added only when the source
     * array is non-empty, so consumers see needClear without items for an empty or absent list.
     */
    private static void convertItems(JSONObject source, JSONObject result) {
        JSONArray oldItems = source.getJSONArray("items");
        JSONArray newItems = new JSONArray();
        //如果items为空，也默认清空发票明细信息
        result.put("needClear", Boolean.TRUE);
        if (oldItems == null || oldItems.isEmpty()) {
            return;
        }
        // The array is attached before it is filled; items added in the loop still appear because
        // result holds the same array reference.
        result.put("items", newItems);
        for (int i = 0; i < oldItems.size(); i++) {
            JSONObject oldItem = oldItems.getJSONObject(i);
            JSONObject newItem = new JSONObject();
            newItems.add(newItem);
            copyValue(oldItem, newItem, "goodsName", "goods_name");
            copyValue(oldItem, newItem, "specModel", "spec_model");
            copyValue(oldItem, newItem, "unit", "unit");
            copyValue(oldItem, newItem, "num", "num");
            copyValue(oldItem, newItem, "unitPrice", "unit_price");
            copyValue(oldItem, newItem, "detailAmount", "detail_amount");
            copyValue(oldItem, newItem, "taxRate", "tax_rate");
            copyValue(oldItem, newItem, "taxAmount", "tax_amount");
            copyValue(oldItem, newItem, "goodsCode", "goods_code");
            copyValue(oldItem, newItem, "vehPlate", "veh_plate");
            copyValue(oldItem, newItem, "startDate", "start_date");
            copyValue(oldItem, newItem, "endDate", "end_date");
        }
    }

    private static void convertExpense(JSONObject source, JSONObject result) {
        copyValue(source, result, "expense_num", "expense_num");
        copyValue(source, result, "expense_status", "expense_status");
    }

    private static void convertVouch(JSONObject source, JSONObject result) {
        copyValue(source, result, "account_date", "account_date");
        copyValue(source, result, "vouch_no", "vouch_no");
    }

    /**
     * A null or absent source value leaves resultKey untouched, so a value copied earlier under
     * that key survives. Strings are trimmed, so "  A1 " becomes "A1", and a whitespace-only value
     * is stored as "". Other values, including nested objects, are stored as the same reference.
     */
    private static void copyValue(JSONObject source, JSONObject result, String sourceKey, String resultKey) {
        Object sourceValue = source.get(sourceKey);
        if (Objects.isNull(sourceValue)) {
            return;
        }
        if (sourceValue instanceof String) {
            sourceValue = ((String) sourceValue).trim();
        }
        result.put(resultKey, sourceValue);
    }
}

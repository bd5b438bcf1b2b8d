/*
 * Holds static rules for selecting invoices for deduction. It resolves which tax-bureau interface
 * a tax number uses, caches the current tax period per tax number, decides whether an invoice is
 * deductible and builds the JSON for selection requests. getDeductionFlag normalises the invoice
 * type and routes to the ordinary-electronic, transport or tax-invoice rule, and each rule first
 * requires normal status and positive tax. getDeductionPurpose and getDeductibleMode convert
 * between a selection mode and the resulting flag and purpose; getSelectParamJson and
 * createSelectJson assemble a request from a pool query type and invoice records. The only mutable
 * shared state is the period cache, written by cacheSkssq and read by getSkssq and updateSkssq
 * under one key prefix.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 抵扣勾选：税局接口类型（2 合力中税、3 航信、4 新电子税务局）、税款所属期缓存、可抵扣判断、勾选请求参数。
 * <p>
 * 勾选方式 deductibleMode：1 抵扣勾选、-1 撤销抵扣勾选、4 不抵扣勾选、-4 撤销不抵扣勾选、5 预勾选、-5 撤销预勾选；
 * 勾选状态 authenticate_flag：0 未勾选、1 已勾选、4 预勾选；抵扣用途 deduction_purpose：1 抵扣、2 不抵扣。
 */
public class DeductionConstant {

    /**
     * Cache key prefix; the full key is this prefix followed by the tax number, shared by
     * getSkssq, cacheSkssq and updateSkssq.
     */
    private static final String SKSSQ_CACHE = "rim_deduction_skssq_";

    /**
     * 4 * 60 * 60 = 14400 seconds, four hours; once the entry expires, updateSkssq reports that
     * the period must be fetched again.
     */
    private static final int SKSSQ_CACHE_SECONDS = 4 * 60 * 60;

    /** 2019-04-01 起国内旅客运输服务可抵扣 */
    private static final Date TRANSPORT_DEDUCTION_START = DateUtils.stringToDate("2019-04-01");

    /** 2017-01-01 及以后开具的增值税专用发票等不再限定勾选期限，此前开具的须在开票日起 360 日内 */
    private static final Date NO_LIMIT_START = DateUtils.stringToDate("2017-01-01");

    /**
     * Day count added to a pre-limit invoice date in canBeDeductionForTaxInvoice to find its last
     * selectable day.
     */
    private static final int DEDUCTION_DAYS = 360;

    /**
     * 全局的税局接口类型（参数 rim_deduction 的 dktype），未配置时为空（按合力中税处理）
     */
    public static String getDkType() {
        String dkType = RimConfigUtils.getConfig("rim_deduction", "dktype");
        // A missing setting becomes "", so callers can compare the result without a null check.
        return dkType == null ? "" : dkType;
    }

    /**
     * 税号的税局接口类型：企业信息中设了抵扣平台的取其设置，否则取全局设置
     */
    public static String getDkType(String taxNo) {
        // A null tax number skips the tenant lookup; a null or empty dkType in the tax info also
        // falls back to the global setting.
        Map<String, String> info = taxNo == null ? null : TenantUtils.getTaxInfo(taxNo);
        if (info != null && info.get("dkType") != null && !info.get("dkType").isEmpty()) {
            return info.get("dkType");
        }
        return getDkType();
    }

    /**
     * 当前税款所属期 yyyyMM（缓存中有多个所属期时取第一个）；未取得时为 ""
     */
    public static String getSkssq(String taxNo) {
        String skssq = CacheHelper.get(SKSSQ_CACHE + taxNo);
        // The cached value may hold several periods separated by ";", so "A;B" returns "A"; a
        // missing entry returns "".
        return skssq == null ? "" : skssq.split(";")[0];
    }

    /**
     * 缓存税局返回的所属期（多个以分号分隔）
     */
    public static void cacheSkssq(String taxNo, String skssq) {
        CacheHelper.put(SKSSQ_CACHE + taxNo, skssq, SKSSQ_CACHE_SECONDS);
    }

    /**
     * 所属期是否需要（重新）向税局获取：缓存中没有时需要
     */
    public static boolean updateSkssq(String taxNo) {
        // Only a missing entry counts, so a cached empty string still reports that no refresh is
        // needed.
        return CacheHelper.get(SKSSQ_CACHE + taxNo) == null;
    }

    /**
     * 组织在所属期录入的本期销项税额（rim_current_tax_add）：sale_tax_amount、surplus_tax_amount、sale_amount；没有时为空 Map
     */
    public static Map<String, BigDecimal> getCurrentTaxAmount(Long orgId, Date taxPeriod) {
        Map<String, BigDecimal> map = new HashMap<>(4);
        // A null org or period returns the empty map without querying.
        if (orgId == null || taxPeriod == null) {
            return map;
        }
        // The filter covers the whole month of taxPeriod from its first to last date, so any day
        // in that month finds the same record.
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("tax_period", ">=", DateUtils.getFirstDateOfMonth(taxPeriod)))
                .and(new QFilter("tax_period", "<=", DateUtils.getLastDateOfMonth(taxPeriod)));
        DynamicObject obj = QueryServiceHelper.queryOne("rim_current_tax_add",
                "sale_tax_amount,surplus_tax_amount,sale_amount", new QFilter[]{filter});
        if (obj != null) {
            map.put("sale_tax_amount", obj.getBigDecimal("sale_tax_amount"));
            map.put("surplus_tax_amount", obj.getBigDecimal("surplus_tax_amount"));
            map.put("sale_amount", obj.getBigDecimal("sale_amount"));
        }
        return map;
    }

    /**
     * 发票池中一张发票（rim_invoice）的可抵扣标识：专票等按票面重新判断，其余取保存时的判断
     */
    public static String getDeductionFlag(DynamicObject invoice) {
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        // Selectable types are judged again from the face values against today's date, so an old
        // pre-limit invoice can lose deductibility over time; other types keep the stored flag.
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            // Builds the keys that canBeDeductionForTaxInvoice reads: invoiceStatus, invoiceDate
            // and totalTaxAmount.
            JSONObject json = new JSONObject();
            json.put("invoiceType", invoiceType);
            json.put("invoiceStatus", invoice.getString("invoice_status"));
            json.put("invoiceDate", invoice.getDate("invoice_date"));
            json.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
            return canBeDeductionForTaxInvoice(json);
        }
        // Only a stored "1" counts; null or any other value gives "0".
        return "1".equals(invoice.getString("deduction_flag")) ? "1" : "0";
    }

    /**
     * 发票数据（invoiceType 为标准类型或发票云类型）的可抵扣标识：1 可抵扣，0 不可
     */
    public static String getDeductionFlag(JSONObject invoice, Long orgId) {
        // getInvoiceType turns a short cloud type code into the standard code, so both forms of
        // invoiceType reach the same checks in order: ordinary electronic, the four transport
        // types, then the selectable types.
        Long invoiceType = getInvoiceType(invoice);
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
            return canBeDeductionForOrdinary(invoice, orgId);
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            return canBeDeductionForTransport(invoice, orgId);
        }
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            return canBeDeductionForTaxInvoice(invoice);
        }
        return "0";
    }

    /**
     * 电子普通发票：2019-04-01 起开具给本组织的国内旅客运输服务发票，发票正常且有税额时可抵扣
     */
    public static String canBeDeductionForOrdinary(JSONObject invoice, Long orgId) {
        // Checks run in order, and the first failure returns "0": status and tax, then date
        // present and not before the transport start, then buyer tax number, then item names.
        if (!isNormal(invoice) || !hasTax(invoice)) {
            return "0";
        }
        Date invoiceDate = getDate(invoice.get("invoiceDate"));
        if (invoiceDate == null || invoiceDate.before(TRANSPORT_DEDUCTION_START)) {
            return "0";
        }
        String orgTaxNo = orgId == null ? null : TenantUtils.getTaxNoByOrgId(orgId);
        String buyerTaxNo = invoice.getString("buyerTaxNo");
        // The buyer must match the org's tax number, ignoring case and after trimming; the check
        // is skipped when the org has no tax number or the invoice has no buyer tax number.
        if (orgTaxNo != null && !orgTaxNo.isEmpty() && buyerTaxNo != null && !orgTaxNo.equalsIgnoreCase(buyerTaxNo.trim())) {
            return "0";
        }
        JSONArray items = invoice.getJSONArray("items");
        // The first item whose goods name contains either service phrase makes the invoice
        // deductible; no items or no matching name gives "0".
        for (int i = 0; items != null && i < items.size(); i++) {
            String goodsName = items.getJSONObject(i).getString("goodsName");
            if (goodsName != null && (goodsName.contains("运输服务") || goodsName.contains("客运"))) {
                return "1";
            }
        }
        return "0";
    }

    /**
     * 火车票、机票行程单、客运汽车票、船票：按票面计算出的可抵扣税额大于 0 时可抵扣（见 DeductionUtils）
     */
    public static String canBeDeductionForTransport(JSONObject invoice, Long orgId) {
        // Transport tickets need only normal status and positive tax; orgId is not consulted here.
        return isNormal(invoice) && hasTax(invoice) ? "1" : "0";
    }

    /**
     * 专票、机动车、通行费、海关缴款书、全电专票：发票正常、有税额，且在可勾选期限内时可抵扣
     */
    public static String canBeDeductionForTaxInvoice(JSONObject invoice) {
        if (!isNormal(invoice) || !hasTax(invoice)) {
            return "0";
        }
        Date invoiceDate = getDate(invoice.get("invoiceDate"));
        // Only invoices dated before the no-limit start are checked against the deadline. Example:
        // for invoice date D, on day D+360 the deadline D+360 is not before today, so it stays
        // "1"; on D+361 it is, so "0". A missing date passes.
        if (invoiceDate != null && invoiceDate.before(NO_LIMIT_START)
                && DateUtils.addDay(invoiceDate, DEDUCTION_DAYS).before(DateUtils.trunc(new Date()))) {
            return "0";
        }
        return "1";
    }

    /** 发票状态为空或 0（正常） */
    private static boolean isNormal(JSONObject invoice) {
        String status = invoice.getString("invoiceStatus");
        // The status is trimmed first, so " 0 " is normal and "2" is not.
        return status == null || status.trim().isEmpty() || "0".equals(status.trim());
    }

    /** 税额合计（没有时取税额）大于 0 */
    private static boolean hasTax(JSONObject invoice) {
        // totalTaxAmount is used unless it is missing or blank, in which case taxAmount is used;
        // the amount must be strictly above zero, so "0.00" counts as no tax.
        Object tax = invoice.get("totalTaxAmount");
        if (tax == null || tax.toString().trim().isEmpty()) {
            tax = invoice.get("taxAmount");
        }
        return BigDecimalUtil.transDecimal(tax).compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Accepts a Date as is, a Number as epoch milliseconds, or any other value as text parsed by
     * DateUtils.stringToDate; null stays null.
     */
    private static Date getDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value == null ? null : DateUtils.stringToDate(value.toString());
    }

    private static Long getInvoiceType(JSONObject invoice) {
        String type = invoice.getString("invoiceType");
        // A blank type gives null, which matches none of the type checks in
        // getDeductionFlag(JSONObject, Long).
        if (type == null || type.trim().isEmpty()) {
            return null;
        }
        Long code = BigDecimalUtil.transDecimal(type).longValue();
        // A numeric value below 1000 is treated as a cloud type code and mapped through
        // getInvoiceTypeByAwsType; a value of 1000 or more is already a standard code.
        return code < 1000L ? InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type.trim()) : code;
    }

    /**
     * 勾选方式 deductibleMode 对应的 (勾选后的 authenticate_flag, 抵扣用途)；撤销时用途为空
     */
    public static Pair<String, String> getDeductionPurpose(String deductibleMode) {
        // Returns (new authenticate_flag, purpose): mode "1" gives ("1","1"), "4" gives ("1","2"),
        // "5" gives ("4","1"); every other mode, including all negative modes and null, gives
        // ("0","").
        if ("1".equals(deductibleMode)) {
            return Pair.of("1", "1");
        } else if ("4".equals(deductibleMode)) {
            return Pair.of("1", "2");
        } else if ("5".equals(deductibleMode)) {
            return Pair.of("4", "1");
        }
        return Pair.of("0", "");
    }

    /**
     * 抵扣用途（1 抵扣、2 不抵扣）与勾选状态（1 勾选、其他为撤销）对应的勾选方式
     */
    public static String getDeductibleMode(String purpose, String authenticateFlag) {
        // Purpose "2" picks base mode 4 and anything else, including null, picks 1; the sign is
        // negative unless the flag is "1". Example: purpose "2" with flag "0" gives "-4".
        String mode = "2".equals(purpose) ? "4" : "1";
        return "1".equals(authenticateFlag) ? mode : "-" + mode;
    }

    /**
     * 发票池查询类型对应的抵扣用途：不抵扣的列表为 2，其余为 1
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        // Only these two query types mean not-deductible; every other type, including null, gives
        // "1".
        return "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType) ? "2" : "1";
    }

    /**
     * 发票池勾选/撤销勾选的请求参数：deductibleMode、billType（海关缴款书为 1）、selectOperationType
     */
    public static JSONObject getSelectParamJson(Object queryType, String type, Long invoiceType) {
        // String.valueOf turns a null queryType into "null", which gives purpose "1".
        String purpose = getDeductionPurposeByQueryType(String.valueOf(queryType));
        JSONObject param = new JSONObject();
        // Only type "deduction_unselect" produces a revoking, negative mode. Example: queryType
        // "undeduction" with that type gives "-4", and with any other type gives "4".
        param.put("deductibleMode", getDeductibleMode(purpose, "deduction_unselect".equals(type) ? "0" : "1"));
        param.put("billType", InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) ? "1" : "0");
        param.put("selectOperationType", "1");
        return param;
    }

    /**
     * Uses the purpose stored on the invoice.
     */
    public static JSONObject createSelectJson(DynamicObject invoice) {
        return createSelectJson(invoice, null);
    }

    /**
     * 发票池中一张发票（rim_invoice）转为勾选请求中的发票；purpose 为空时取发票的抵扣用途
     */
    public static JSONObject createSelectJson(DynamicObject invoice, String purpose) {
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        JSONObject json = new JSONObject();
        json.put("id", invoice.get("id"));
        json.put("serialNo", invoice.getString("serial_no"));
        // invoiceType carries the cloud type code for the request, and invoiceTypeLong keeps the
        // standard code.
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        json.put("invoiceTypeLong", invoiceType);
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoice.getString("invoice_no"));
        json.put("invoiceDate", DynamicObjectUtil.fieldToString(invoice.get("invoice_date")));
        json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
        json.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
        json.put("totalAmount", invoice.getBigDecimal("total_amount"));
        BigDecimal effective = invoice.getBigDecimal("effective_tax_amount");
        // Falls back to the total tax amount when the effective tax amount is null or zero.
        json.put("effectiveTaxAmount", effective == null || effective.signum() == 0
                ? invoice.getBigDecimal("total_tax_amount") : effective);
        json.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
        json.put("salerName", invoice.getString("saler_name"));
        json.put("salerTaxNo", invoice.getString("saler_tax_no"));
        json.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
        // The current selection flag goes out as the flag before this operation.
        json.put("preAuthenticateFlag", invoice.getString("authenticate_flag"));
        // A null or empty purpose argument defers to the invoice's stored deduction_purpose.
        json.put("deductionPurpose", purpose == null || purpose.isEmpty() ? invoice.getString("deduction_purpose") : purpose);
        json.put("notDeductibleType", invoice.getString("not_deductible_type"));
        return json;
    }

    /**
     * 请求流水号：参数中已有的沿用，否则新建
     */
    public static String getRequestId(JSONObject param) {
        String requestId = param.getString("requestId");
        // A blank or missing requestId gets a new one from the project UUID helper, so a
        // caller-supplied id is kept across retries.
        return requestId == null || requestId.isEmpty() ? UUID.randomUUID() : requestId;
    }

    /**
     * 单元测试模式下在请求中带上 unittestFlag=1
     */
    public static void setUnittestFlag(JSONObject param) {
        if (RimConfigUtils.isUnitTest()) {
            param.put("unittestFlag", "1");
        }
    }

    /**
     * 销方税号是否在税局黑名单（rim_black_list_data）中
     */
    public static boolean searchBlacklist(String salerTaxNo) {
        // A null or empty tax number returns false without querying.
        if (salerTaxNo == null || salerTaxNo.isEmpty()) {
            return false;
        }
        // Matches tax_payer_no exactly; any matching row means the seller is on the blacklist.
        return QueryServiceHelper.exists("rim_black_list_data", new QFilter[]{new QFilter("tax_payer_no", "=", salerTaxNo)});
    }
}

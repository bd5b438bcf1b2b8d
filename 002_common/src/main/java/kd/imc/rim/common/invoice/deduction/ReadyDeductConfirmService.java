/*
 * Counts input invoices in rim_invoice for one tax period and sums their effective tax amounts,
 * split by deduction stage, and pushes a chosen batch to the deduction-selection and
 * transport-deduction services. Each of the three summary methods (deduct, undeduct, calc) runs
 * four narrow queries and merges their counts, amounts and id lists into one map. Each query
 * builds the same core filters: org or tax org, period (defaulting to the current month), positive
 * total tax, deduction_flag "1", current tenant and delete "1". Each then adds its own stage
 * filters. No state is shared between calls beyond the constant flag array. The two action methods
 * reload rows by id and hand them to other services.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

public class ReadyDeductConfirmService {
    private static Log LOGGER = LogFactory.getLog(ReadyDeductConfirmService.class);

    /**
     * Flags counted as already selected by queryDeductSelected and queryUnDeductSelected; the
     * ready-to-select queries match flag "4" instead, so for a given purpose a row can match only
     * one of the two, and summing them never counts an invoice twice.
     */
    private static final String[] AUTHENTICATE_FLAG_LIST = new String[]{"1", "2", "3"};

    /**
     * 待勾选确认的进项发票数量及金额
     *
     * @param orgId     核算主体id
     * @param taxNo     税号
     * @param taxPeriod 所属期
     */
    public Map<String, Object> getDeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        //获取待勾选的已勾选发票数及金额
        if(ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)){
            // Callers get null rather than an empty map when neither an org nor a tax org is
            // given, so they must null-check; taxNo is not part of this check.
            return null;
        }
        // The two calls with a null type cover the VAT invoice types from
        // InputInvoiceTypeEnum.getVatTypes(); the two calls ending in _cu pass the HGJKS code,
        // which replaces that type list with a single type.
        Map<String, Object> deductSelectedMap = this.queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod,null);
        //获取待勾选的待勾选确认发票数及金额
        Map<String, Object> deductReadySelectMap = this.queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod,null);
        //获取海关缴款书已勾选的待勾选发票数及金额
        Map<String, Object> deductSelectedMap_cu = this.queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());
        //获取海关缴款书待勾选确认的待勾选发票数及金额
        Map<String, Object> deductReadySelectMap_cu = this.queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());

        // Selected and ready results are added pairwise; for example, 3 selected VAT rows
        // totalling 10.00 plus 2 ready rows totalling 5.50 give selected_deduct_num 5 and
        // selected_deduct_amount 15.50.
        Map<String, Object> resultMap = Maps.newHashMap();
        //out.1 增值税已勾选待抵扣发票数量
        int deductSelectedNum = (int) deductSelectedMap.get("deduct_selected_num");
        // The int casts cannot fail on empty results, because every query stores an Integer count,
        // 0 in the empty branch.
        int deductReadySelectNum = (int) deductReadySelectMap.get("deduct_ready_select_num");
        resultMap.put("selected_deduct_num", deductSelectedNum + deductReadySelectNum);
        //out.3 海关缴款书已勾选待抵扣发票数量
        int deductSelectedNum_cu = (int) deductSelectedMap_cu.get("deduct_selected_num");
        int deductReadySelectNum_cu = (int) deductReadySelectMap_cu.get("deduct_ready_select_num");
        resultMap.put("custom_selected_num", deductSelectedNum_cu + deductReadySelectNum_cu);
        //out.2 增值税已勾选待抵扣发票金额
        BigDecimal deductSelectedAmount = (BigDecimal) deductSelectedMap.get("deduct_selected_amount");
        BigDecimal deductReadySelectAmount = (BigDecimal) deductReadySelectMap.get("deduct_ready_select_amount");
        // BigDecimal.add keeps exact decimals, and each query stores BigDecimal.ZERO when nothing
        // matches, so this sum is never built from a missing value.
        resultMap.put("selected_deduct_amount", deductSelectedAmount.add(deductReadySelectAmount));
        //out.4 海关缴款书已勾选待抵扣发票金额
        BigDecimal deductSelectedAmount_cu = (BigDecimal) deductSelectedMap_cu.get("deduct_selected_amount");
        BigDecimal deductReadySelectAmount_cu = (BigDecimal) deductReadySelectMap_cu.get("deduct_ready_select_amount");
        resultMap.put("custom_selected_amount", deductSelectedAmount_cu.add(deductReadySelectAmount_cu));

        // The id lists stay separate by source: selectIds and customSelectIds hold
        // already-selected rows, while ids and customIds hold flag-4 rows waiting for selection;
        // they are the same list objects the query methods built.
        resultMap.put("selectIds", deductSelectedMap.get("ids"));
        resultMap.put("ids", deductReadySelectMap.get("ids"));
        resultMap.put("customSelectIds", deductSelectedMap_cu.get("ids"));
        resultMap.put("customIds", deductReadySelectMap_cu.get("ids"));
        return resultMap;
    }

    /**
     * 查询已勾选待抵扣确认的进项发票数量及金额
     *
     * @param orgId                核算主体id
     * @param taxNo                税号
     * @param taxPeriod            所属期
     * @param customsPaymentCertif 指定票种，为空时查询增值税发票
     */
    public Map<String, Object> queryDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long customsPaymentCertif) {

        // Stays null when orgId is empty, and that null is then passed in the filter array in
        // place of an org condition; the same holds for taxOrgFilter below.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }

        // Formatting today as yyyyMM and parsing it back drops the day and time, so any day in the
        // current month yields the same period value that tax_period is compared against.
        if(taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        //以税务组织为维度
        QFilter taxOrgFilter = null;
        if(taxOrgId != null){
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        //所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);

        //税额大于零
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);

        //已勾选  查询勾选状态等于1=已勾选 2=已认证 3=无法认证
        QFilter flagFilter = new QFilter("authenticate_flag", "in", AUTHENTICATE_FLAG_LIST);

        //抵扣用途 待抵扣
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "1");

        //可抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        // The tenant number is read on every call, so results cover only the current tenant's
        // invoices.
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());

        // Only rows whose delete field equals "1" are counted here and in every other query in
        // this class.
        QFilter delFilter = new QFilter("delete", "=", "1");

        //查验状态为成功
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());

        //票种为增值税发票
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        // A non-null type overrides the VAT type list entirely instead of adding to it, so one
        // call covers either the VAT list or that single type.
        if(customsPaymentCertif != null){
            typeFilter = new QFilter("invoice_type", "=", customsPaymentCertif);
        }

        // Only id and effective_tax_amount are read; the total_tax_amount filter decides which
        // rows qualify, but the sum uses effective_tax_amount.
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice",
                        "id, effective_tax_amount",
                        new QFilter[]{orgfilter,taxAmountFilter,periodfilter,
                                flagFilter,
                                purposeFilter, dtflagFilter, taxOrgFilter,
                                tenantFilter,delFilter,checkFilter,typeFilter});

        Map<String, Object> resultMap = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // When nothing matches, the else branch stores 0 and BigDecimal.ZERO under the same keys,
        // so callers can cast and add without checking whether the keys exist.
        if (!CollectionUtils.isEmpty(collection)) {
            resultMap.put("deduct_selected_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add(obj.getLong("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                // Running sum of effective tax, e.g. rows of 6.00 and 4.50 give 10.50.
                amount = amount.add(tax_amount);
            }
            resultMap.put("deduct_selected_amount", amount);
        } else {
            resultMap.put("deduct_selected_num", 0);
            resultMap.put("deduct_selected_amount", BigDecimal.ZERO);
        }
        // ids is always present, as an empty list when nothing matched, so callers may read or
        // extend it without a null check.
        resultMap.put("ids", ids);
        return resultMap;
    }


    /**
     * 查询待勾选待抵扣确认的发票数量及金额
     *
     * @param orgId
     * @param taxNo
     * @param taxPeriod
     */
    private Map<String, Object> queryDeductReadySelect(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long customsPaymentCertif) {

        // Builds the same filters as queryDeductSelected, except that authenticate_flag must be
        // "4", and it reports under deduct_ready_select_* keys; being private, it is reached only
        // through getDeductNumAndAmount.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }

        if(taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        //以税务组织为维度
        QFilter taxOrgFilter = null;
        if(taxOrgId != null){
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        //所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);

        //税额大于零
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);

        //待勾选待确认 4=待勾选待确认
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");

        //抵扣用途 1=待抵扣
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "1");

        //可抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());

        QFilter delFilter = new QFilter("delete", "=", "1");

        //查验状态为成功
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());

        //票种为增值税发票
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if(customsPaymentCertif != null){
            typeFilter = new QFilter("invoice_type", "=", customsPaymentCertif);
        }

        // Combined with queryDeductSelected, this returns the flag-4 rows with purpose "1" for the
        // same org, tax org, period and type.
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice",
                        "id, effective_tax_amount",
                        new QFilter[]{orgfilter,taxAmountFilter,periodfilter,
                                flagFilter,
                                purposeFilter, dtflagFilter, taxOrgFilter,
                                tenantFilter,delFilter,checkFilter,typeFilter});

        Map<String, Object> resultMap = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(collection)) {
            resultMap.put("deduct_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                // The id is read by casting the raw value to Long, where the selected queries use
                // getLong.
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            resultMap.put("deduct_ready_select_amount", amount);
        } else {
            resultMap.put("deduct_ready_select_num", 0);
            resultMap.put("deduct_ready_select_amount", BigDecimal.ZERO);
        }
        resultMap.put("ids", ids);
        return resultMap;
    }

    /**
     * 待认证的进项发票数量及金额
     *
     * @param orgId
     * @param taxNo
     * @param taxPeriod
     */
    public Map<String, Object> getUndeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Same guard as getDeductNumAndAmount: null is returned unless an org or a tax org is
        // given.
        if(ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)){
            return null;
        }
        // Mirrors getDeductNumAndAmount but with deduction_purpose "2", which the inline comments
        // below call awaiting authentication, and undeduct_* keys.
        Map<String, Object> unDeductSelectedMap = this.queryUnDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, null);
        Map<String, Object> unDeductReadySelectMap = this.queryUnDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, null);
        Map<String, Object> unDeductSelectedMap_cu = this.queryUnDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());
        Map<String, Object> unDeductReadySelectMap_cu = this.queryUnDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());

        // Example: 1 selected row at 8.00 plus 4 ready rows totalling 12.00 give
        // selected_undeduct_num 5 and selected_undeduct_amount 20.00.
        Map<String, Object> resultMap = Maps.newHashMap();
        //out.1 增值税已勾选待认证发票数量
        int undeductSelectedNum = (int) unDeductSelectedMap.get("undeduct_selected_num");
        int undeductReadySelectNum = (int) unDeductReadySelectMap.get("undeduct_ready_select_num");
        resultMap.put("selected_undeduct_num", undeductSelectedNum + undeductReadySelectNum);
        //out.3 海关缴款书已勾选待认证发票数量
        int undeductSelectedNum_cu = (int) unDeductSelectedMap_cu.get("undeduct_selected_num");
        int undeductReadySelectNum_cu = (int) unDeductReadySelectMap_cu.get("undeduct_ready_select_num");
        resultMap.put("custom_undeduct_num", undeductSelectedNum_cu + undeductReadySelectNum_cu);
        //out.2 增值税已勾选待认证发票金额
        BigDecimal undeductSelectedAmount = (BigDecimal) unDeductSelectedMap.get("undeduct_selected_amount");
        BigDecimal undeductReadySelectAmount = (BigDecimal) unDeductReadySelectMap.get("undeduct_ready_select_amount");
        resultMap.put("selected_undeduct_amount", undeductSelectedAmount.add(undeductReadySelectAmount));
        //out.4 海关缴款书已勾选待认证发票金额
        BigDecimal undeductSelectedAmount_cu = (BigDecimal) unDeductSelectedMap_cu.get("undeduct_selected_amount");
        BigDecimal undeductReadySelectAmount_cu = (BigDecimal) unDeductReadySelectMap_cu.get("undeduct_ready_select_amount");
        resultMap.put("custom_undeduct_amount", undeductSelectedAmount_cu.add(undeductReadySelectAmount_cu));

        // Id lists follow the same key scheme as getDeductNumAndAmount, so callers can handle both
        // results in the same way.
        resultMap.put("selectIds", unDeductSelectedMap.get("ids"));
        resultMap.put("ids", unDeductReadySelectMap.get("ids"));
        resultMap.put("customSelectIds", unDeductSelectedMap_cu.get("ids"));
        resultMap.put("customIds", unDeductReadySelectMap_cu.get("ids"));

        return resultMap;
    }

    /**
     * 查询已勾选待认证的进项发票数量及金额
     *
     * @param orgId
     * @param taxNo
     * @param taxPeriod
     */
    public Map<String, Object> queryUnDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod,
                                                     Long customsPaymentCertif) {
        // Same query shape as queryDeductSelected, with deduction_purpose "2" in place of "1" and
        // counts under undeduct_selected_* keys.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }

        if(taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        //以税务组织为维度
        QFilter taxOrgFilter = null;
        if(taxOrgId != null){
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        //所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);

        //税额大于零
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);

        //已勾选
        QFilter flagFilter = new QFilter("authenticate_flag", "in", AUTHENTICATE_FLAG_LIST);

        //抵扣用途 2=待认证
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "2");

        //可抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());

        QFilter delFilter = new QFilter("delete", "=", "1");

        //查验状态为成功
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());

        //票种为增值税发票
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if(customsPaymentCertif != null){
            typeFilter = new QFilter("invoice_type", "=", customsPaymentCertif);
        }

        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice",
                        "id, effective_tax_amount",
                        new QFilter[]{orgfilter,taxAmountFilter,periodfilter,
                                flagFilter,
                                purposeFilter, dtflagFilter, taxOrgFilter,
                                tenantFilter,delFilter,checkFilter,typeFilter});

        Map<String, Object> resultMap = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // The empty branch again stores 0 and BigDecimal.ZERO, which keeps the casts in
        // getUndeductNumAndAmount from failing.
        if (!CollectionUtils.isEmpty(collection)) {
            resultMap.put("undeduct_selected_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add(obj.getLong("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            resultMap.put("undeduct_selected_amount", amount);
        } else {
            resultMap.put("undeduct_selected_num", 0);
            resultMap.put("undeduct_selected_amount", BigDecimal.ZERO);
        }

        resultMap.put("ids", ids);
        return resultMap;
    }

    /**
     * 查询待勾选待认证的发票数量及金额
     *
     * @param orgId
     * @param taxNo
     * @param taxPeriod
     */
    private Map<String, Object> queryUnDeductReadySelect(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod,
                                                        Long customsPaymentCertif) {
        // Purpose "2" counterpart of queryDeductReadySelect; it matches authenticate_flag "4" and
        // is reached only through getUndeductNumAndAmount.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }

        if(taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        //以税务组织为维度
        QFilter taxOrgFilter = null;
        if(taxOrgId != null){
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        //所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);

        //税额大于零
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);

        //待勾选待确认
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");

        //抵扣用途 2=待认证
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "2");

        //可抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());

        QFilter delFilter = new QFilter("delete", "=", "1");

        //查验状态为成功
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());

        //票种为增值税发票
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if(customsPaymentCertif != null){
            typeFilter = new QFilter("invoice_type", "=", customsPaymentCertif);
        }

        // The filters are listed in a different order than in the other queries, but the set of
        // conditions is the same.
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice",
                        "id, effective_tax_amount",
                        new QFilter[]{orgfilter,periodfilter,taxAmountFilter,flagFilter,
                                purposeFilter, dtflagFilter, taxOrgFilter,
                                tenantFilter,delFilter,checkFilter,typeFilter});

        Map<String, Object> resultMap = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(collection)) {
            resultMap.put("undeduct_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            resultMap.put("undeduct_ready_select_amount", amount);
        } else {
            resultMap.put("undeduct_ready_select_num", 0);
            resultMap.put("undeduct_ready_select_amount", BigDecimal.ZERO);
        }
        resultMap.put("ids", ids);
        return resultMap;
    }

    /**
     * 待提交抵扣的进项发票数量及金额
     *
     * @param orgId
     * @param taxNo
     * @param taxPeriod
     */
    public Map<String, Object> getCalcNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Same org or tax-org guard as the other summary methods, returning null when both are
        // empty.
        if(ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)){
            return null;
        }
        // Four queries cover ordinary electronic invoices and the train, air, passenger-transport
        // and boat group, each for transport_deduction "1" and "2".
        Map<String, Object> deductedCalcOrdinary = this.queryDeductCalcOrdinary(orgId, taxOrgId, taxNo, taxPeriod, "1");
        Map<String, Object> deductedCalcOthers = this.queryDedutCalcOthers(orgId, taxOrgId, taxPeriod, "1");
        Map<String, Object> readyDeductCalcOrdinary = this.queryDeductCalcOrdinary(orgId, taxOrgId, taxNo, taxPeriod, "2");
        Map<String, Object> readyDeductCalcOthers = this.queryDedutCalcOthers(orgId, taxOrgId, taxPeriod, "2");

        // Counts from all four queries are included, so ready_calc_num covers both
        // transport_deduction values.
        int calcOrdinaryDeductNum = (int) deductedCalcOrdinary.get("calc_ordinary_deduct_num");
        int calcOthersDeductNum = (int) deductedCalcOthers.get("calc_others_deduct_num");
        int rdcy = (int) readyDeductCalcOrdinary.get("calc_ordinary_deduct_num");
        int rdco = (int) readyDeductCalcOthers.get("calc_others_deduct_num");

        BigDecimal calcOrdinaryDeductAmount = (BigDecimal) deductedCalcOrdinary.get("calc_ordinary_deduct_amount");
        BigDecimal calcOthersDeductAmount = (BigDecimal) deductedCalcOthers.get("calc_others_deduct_amount");
        BigDecimal coda = (BigDecimal) readyDeductCalcOrdinary.get("calc_ordinary_deduct_amount");
        BigDecimal ctda = (BigDecimal) readyDeductCalcOthers.get("calc_others_deduct_amount");

        // Example: amounts 3.00, 1.20, 5.00 and 0.80 from the four maps sum to a ready_calc_amount
        // of 10.00.
        BigDecimal sum = calcOrdinaryDeductAmount.add(calcOthersDeductAmount).add(coda).add(ctda);

        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("ready_calc_num", calcOrdinaryDeductNum + calcOthersDeductNum + rdcy + rdco);
        resultMap.put("ready_calc_amount",sum);

        // Only the two "2" queries fill their id lists, since both query methods collect ids only
        // for "2"; rows counted under "1" add to the totals but never appear in ids.
        List<Long> rdcyIds = (List<Long>) readyDeductCalcOrdinary.get("ids");
        List<Long> rdcoIds = (List<Long>) readyDeductCalcOthers.get("ids");

        // Appends in place to the list owned by readyDeductCalcOrdinary; that list is created
        // fresh on each query call, so the merge changes no other result.
        rdcyIds.addAll(rdcoIds);

        resultMap.put("ids", rdcyIds);
        return resultMap;
    }

    /**
     * 查询待提交抵扣的发票数量及金额
     *
     * @param orgId
     * @param taxNo
     * @param taxPeriod
     * @param transportDeduction 1=抵扣   2=计入运输费用
     */
    public Map<String, Object> queryDeductCalcOrdinary(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod,
                                                       String transportDeduction) {
        // Unlike the selection queries, this one applies no authenticate_flag, deduction_purpose
        // or check_status filter; the stage is set only by invoice type and transport_deduction.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }

        if(taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        //以税务组织为维度
        QFilter taxOrgFilter = null;
        if(taxOrgId != null){
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        //所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);

        //税额大于零
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);

        //电子普通发票
        QFilter ordinaryFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());

        //运输抵扣
        QFilter purposeFilter = new QFilter("transport_deduction", "=", transportDeduction);

        //可抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());

        QFilter delFilter = new QFilter("delete", "=", "1");

        // The row must be an ordinary electronic invoice with the given transport_deduction value.
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice",
                        "id, effective_tax_amount",
                        new QFilter[]{orgfilter,taxOrgFilter,taxAmountFilter,periodfilter,
                                ordinaryFilter,
                                purposeFilter,dtflagFilter,tenantFilter,delFilter});

        Map<String, Object> resultMap = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(collection)) {
            resultMap.put("calc_ordinary_deduct_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                // Every matching row is counted and summed, but its id is kept only when
                // transportDeduction is "2"; any other value returns an empty ids list.
                if("2".equals(transportDeduction)){
                    ids.add((Long) obj.get("id"));
                }
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            resultMap.put("calc_ordinary_deduct_amount", amount);
        } else {
            resultMap.put("calc_ordinary_deduct_num", 0);
            resultMap.put("calc_ordinary_deduct_amount", BigDecimal.ZERO);
        }
        resultMap.put("ids", ids);
        return resultMap;
    }

    /**
     * 查询待提交抵扣的发票数量及金额
     *
     * @param orgId
     * @param taxPeriod
     * @param transportDeduction 1=抵扣   2=计入运输费用
     */
    public Map<String, Object> queryDedutCalcOthers(Long orgId, Long taxOrgId, Date taxPeriod,
                                                                 String transportDeduction) {
        // Same pattern as queryDeductCalcOrdinary for the four passenger and transport ticket
        // types, without a taxNo parameter.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }

        if(taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        //以税务组织为维度
        QFilter taxOrgFilter = null;
        if(taxOrgId != null){
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        //所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);

        //火车票、飞机票、客运票、船票
        List<Long> invoiceTypeList = Lists.newArrayList();
        // The four type codes are gathered into one list so a single "in" filter covers them.
        invoiceTypeList.add(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.BOAT_INVOICE.getCode());
        QFilter othersFilter = new QFilter("invoice_type", "in", invoiceTypeList);

        //税额大于零
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);

        QFilter purposeFilter = new QFilter("transport_deduction", "=", transportDeduction);

        //可抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());

        QFilter delFilter = new QFilter("delete", "=", "1");

        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice",
                        "id, effective_tax_amount",
                        new QFilter[]{orgfilter,taxOrgFilter,taxAmountFilter,periodfilter,
                                othersFilter,purposeFilter,dtflagFilter,tenantFilter,
                                delFilter});

        Map<String, Object> resultMap = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(collection)) {
            resultMap.put("calc_others_deduct_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                // As in the ordinary query, ids are collected only for "2", which
                // getCalcNumAndAmount relies on when it merges the id lists.
                if("2".equals(transportDeduction)){
                    ids.add((Long) obj.get("id"));
                }
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            resultMap.put("calc_others_deduct_amount", amount);
        } else {
            resultMap.put("calc_others_deduct_num", 0);
            resultMap.put("calc_others_deduct_amount", BigDecimal.ZERO);
        }
        resultMap.put("ids", ids);
        return resultMap;
    }

    /**
     * 批量勾选待抵扣确认的发票：按发票id查询待勾选待确认的发票并提交勾选
     * @param deductibleMode  deductibleMode=1:抵扣勾选（认证勾选） 2：计入不得抵扣的进项税
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String deductIds, String deductibleMode, Long orgId ,
                                                 Long invoiceType) {
        JSONObject result;
        // Both the id string and the mode must be non-empty; otherwise the method returns code
        // 0001 without querying anything.
        if(!StringUtils.isEmpty(deductIds) && !StringUtils.isEmpty(deductibleMode)) {
            result = new JSONObject();
            List<Long> idList = Lists.newArrayList();
            // The ids come as comma-separated numbers; an empty or non-numeric piece such as the
            // middle of "1,,2" makes Long.valueOf throw NumberFormatException, while String.split
            // drops trailing empty pieces, so "1,2," parses as two ids.
            String[] ids = deductIds.split(",");
            for (String id : ids) {
                idList.add(Long.valueOf(id));
            }
            QFilter filte = new QFilter("id", "in", idList);
            // Requested ids whose rows are no longer at flag "4" are dropped here, so only
            // invoices still waiting for selection are submitted.
            QFilter flagfilte = new QFilter("authenticate_flag", "=", "4");
            DynamicObjectCollection invoiceCollection =
                    QueryServiceHelper.query("rim_invoice",
                            "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date," +
                                    "invoice_amount,total_tax_amount,total_amount,authenticate_flag," +
                                    "effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag," +
                                    "deduction_purpose,not_deductible_type,saler_name,saler_tax_no",
                            new QFilter[]{filte, flagfilte});

            //执行批量勾选操作
            JSONObject param = new JSONObject();
            JSONArray invoices = new JSONArray();
            // The request passes the mode, tax number and org unchanged, together with the bill
            // type and a fixed selectOperationType of "1".
            param.put("deductibleMode", deductibleMode);
            param.put("taxNo", taxNo);
            param.put("orgId", orgId);

            //海关缴款书为1，其余为0
            String billType = "0";
            // A null invoiceType compares unequal to the HGJKS code and so falls through to "0".
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                billType = "1";
            }
            param.put("billType", billType);
            param.put("selectOperationType", "1");
            if (!CollectionUtils.isEmpty(invoiceCollection)) {
                for (DynamicObject object : invoiceCollection) {
                    // Each row is turned into request JSON by DeductionConstant.createSelectJson,
                    // with all the fields read above available to it.
                    invoices.add(DeductionConstant.createSelectJson(object));
                }
                param.put("invoices", invoices);
                // The tax number chooses the selection service through its dk type; when the
                // factory returns null, error 0010 is returned and nothing is submitted.
                String dkType = DeductionConstant.getDkType(taxNo);
                DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
                if(invoiceDeductService == null){
                    result.put("errcode", "0010");
                    result.put("description", "税局接口配置错误");
                    return result;
                }
                // The service's JSON replaces the local result, so on success the caller receives
                // whatever moreTaxNoInvoiceSelect returns.
                result = invoiceDeductService.moreTaxNoInvoiceSelect(param);
            } else {
                // Reached when every requested id was missing or no longer at flag "4".
                result.put("errcode", "0010");
                result.put("description", "未找到预勾选数据,请刷新列表再尝试..");
            }
        }else{
            result = ResultContant.createJSONObject("0001", "勾选确认参数为空...");
        }

        return result;
    }

    /**
     * Reloads the given ids, keeps only rows whose transport_deduction is "2", and forwards their
     * serial numbers with the new transport_deduction value and tax period to
     * DeductInvoiceOperateService.
     */
    public JSONObject transportDeduct(List<Long> idList, String transportDeduction, Date taxPeriod) {
        QFilter idFilter = new QFilter("id", "in", idList);
        // The filter is fixed at "2" whatever transportDeduction is passed, so only rows currently
        // at "2" are forwarded.
        QFilter tranFilter = new QFilter("transport_deduction", "=", "2");
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
                "serial_no,transport_deduction", new QFilter[]{idFilter, tranFilter});
        JSONObject result;
        if(!CollectionUtils.isEmpty(mainCollection)){
            // The service works by serial number rather than id, so each row's serial_no is
            // collected in query order.
            List<String> serialNoList = mainCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
            DeductInvoiceOperateService dios = new DeductInvoiceOperateService();
            // The trailing arguments "6" and "1" are passed unchanged on every call, and the
            // service's JSON is returned as-is.
            result = dios.transportDeductBySerialNo(serialNoList, transportDeduction, taxPeriod, "6", "1");
        }else{
            // When no matching row is found, code 0010 is returned and the operation service is
            // never called.
            result = ResultContant.createJSONObject("0010", "未查询到预抵扣的发票,请刷新列表再尝试..");
        }
        return result;
    }
}

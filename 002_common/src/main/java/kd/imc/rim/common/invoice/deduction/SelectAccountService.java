/*
 * Builds and saves deduction selection records. Each JSON account entry becomes an unsaved
 * rim_select_account object, filled from the rim_invoice row matched by serial number and tenant,
 * with the entry's own values used as fallback. saveSelectLogAndAccount also builds one
 * rim_select_log summary with counts and amount totals, then saves the log and all accounts in one
 * transaction. saveSelectAccount saves each account on its own. The async methods run these same
 * paths on a pool thread that carries the caller's request context, which the save paths read for
 * the user id. Both paths share getNewSelectAccount for the field mapping.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class SelectAccountService {

    private static Log LOGGER = LogFactory.getLog(SelectAccountService.class);

    /**
     * 异步保存台账
     *
     * @param selectAccountList
     * @param taxPeriod
     */
    public void asyncSaveSelectAccount(JSONArray selectAccountList, Date taxPeriod) {
        // The request context is carried into the pool thread because saveSelectAccount reads the
        // user id from RequestContext.
        ThreadPools.executeOnceIncludeRequestContext("AsyncSaveSelectAccountRun", () -> {
            saveSelectAccount(selectAccountList, taxPeriod);
        });
    }

    /**
     * 异步保存勾选日志和台账
     *
     * @param logParam
     * @param selectAccountList
     */
    public void asyncSaveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {
        // The context must travel with the task for the same reason: saveSelectLogAndAccount reads
        // the user id and builds the log from it.
        ThreadPools.executeOnceIncludeRequestContext("AsyncSaveSelectLogAndAccountRun", () -> {
            saveSelectLogAndAccount(logParam, selectAccountList);
        });
    }

    /**
     * 保存勾选日志和台账信息
     *
     * @param logParam
     * @param selectAccountList
     */
    public void saveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {
        // An empty list returns before any log is built, so no rim_select_log row is written for
        // an empty batch.
        if (CollectionUtils.isEmpty(selectAccountList)) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        String tenantNo = TenantUtils.getTenantNo();
        // taxPeriod is a year-month string in yyyyMM form; when it is absent, the log and every
        // account get a null tax period.
        String taxPeriod = logParam.getString("taxPeriod");
        Date taxPeriodDate = null;
        if (StringUtils.isNotEmpty(taxPeriod)) {
            taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        }
        List<DynamicObject> accountObjectList = new ArrayList<>(selectAccountList.size());

        //处理单
        DynamicObject selectLog = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        selectLog.set("batch_no", logParam.getString("batchNo"));
        selectLog.set("select_type", logParam.getString("selectType"));
        selectLog.set("operate_type", logParam.getString("deductibleMode"));
        selectLog.set("select_opera_type", logParam.getString("selectOperaType"));
        selectLog.set("org", logParam.get("orgId"));
        selectLog.set("tax_no", logParam.get("taxNo"));
        selectLog.set("creater", userId);
        selectLog.set("handle_status", logParam.get("handleStatus"));
        // total_num counts every entry, including those with no serial number and those with
        // result 35, so success_num plus fail_num can be lower than it.
        selectLog.set("total_num", selectAccountList.size());
        selectLog.set("tenant_no", tenantNo);
        selectLog.set("tax_period", taxPeriodDate);
        selectLog.set("create_time", new Date());
        selectLog.set("update_time", new Date());

        int successNum = 0;
        int failNum = 0;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmountLog = BigDecimal.ZERO;
        // 统计处理结果
        for (int i = 0; i < selectAccountList.size(); i++) {
            JSONObject account = selectAccountList.getJSONObject(i);
            String serialNo = account.getString("serial_no");
            //有序列号时按序列号查询发票信息
            DynamicObject newQueryObject;
            // Only entries with a serial number add to the log's tax and invoice amount totals;
            // entries without one still produce an account row but add nothing to those sums.
            if (StringUtils.isNotEmpty(serialNo)) {
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                DynamicObject queryObject = QueryServiceHelper.queryOne("rim_invoice",
                        "id,invoice_code,invoice_no,total_amount,invoice_amount,total_tax_amount,saler_tax_no,saler_name,manage_status,invoice_type,org,authenticate_flag",
                        new QFilter[]{serialFilter, tenantFilter});
                // The log's total tax uses the invoice's stored tax, not the tax given in the
                // entry.
                BigDecimal singleTotalTaxAmount = BigDecimalUtil.transDecimal(queryObject.get("total_tax_amount"));
                totalTaxAmount = totalTaxAmount.add(singleTotalTaxAmount);
                BigDecimal singleEffectiveTaxAmount = BigDecimalUtil.transDecimal(account.get("effective_tax_amount"));
                // A zero effective tax falls back to the invoice's total tax, so effective 0 with
                // invoice tax 130.00 adds 130.00. getNewSelectAccount applies the same fallback,
                // except that it first replaces a zero stored tax with the entry's
                // total_tax_amount.
                if (BigDecimal.ZERO.compareTo(singleEffectiveTaxAmount) == 0) {
                    singleEffectiveTaxAmount = singleTotalTaxAmount;
                }
                effectiveTaxAmount = effectiveTaxAmount.add(singleEffectiveTaxAmount);
                DynamicObject accountObject = getNewSelectAccount(account, queryObject, userId, tenantNo, taxPeriodDate);
                // The amount is read from the built account rather than from the query, so it
                // includes getNewSelectAccount's fallback to total_amount when invoice_amount is
                // not positive.
                invoiceAmountLog = invoiceAmountLog.add(BigDecimalUtil.transDecimal(accountObject.get("invoice_amount")));
                accountObjectList.add(accountObject);
            } else {
                // Without a serial number, an empty unsaved rim_invoice object is passed instead
                // of a query result, with only invoice_type set from the entry. The other
                // invoice-side fields take that object's defaults, and code and number fall back
                // to the entry.
                newQueryObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                newQueryObject.set("invoice_type", account.getLong("invoice_type"));
                DynamicObject accountObject = getNewSelectAccount(account, newQueryObject, userId, tenantNo, taxPeriodDate);
                accountObjectList.add(accountObject);
            }
            String selectResult = account.getString("select_result");
            //1、19 计为成功
            if ("1".equals(selectResult) || "19".equals(selectResult)) {
                successNum++;
            } else if ("35".equals(selectResult)) {
                //35 既不计成功也不计失败
            } else {
                failNum++;
            }
        }
        selectLog.set("success_num", successNum);
        selectLog.set("fail_num", failNum);
        selectLog.set("total_tax_amount", totalTaxAmount);
        selectLog.set("effective_tax_amount", effectiveTaxAmount);
        selectLog.set("invoice_amount", invoiceAmountLog);

        // The log and all account rows are saved under one required transaction. Any failure is
        // logged, marks the transaction for rollback so the log is not kept without its accounts,
        // and is rethrown to the caller.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                SaveServiceHelper.save(accountObjectList.toArray(new DynamicObject[accountObjectList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                txHandle.markRollback();
                throw e;
            }
        }
    }


    /**
     * 保存台账信息
     *
     * @param selectAccountArray
     * @param taxPeriod
     */
    public void saveSelectAccount(JSONArray selectAccountArray, Date taxPeriod) {
        if (CollectionUtils.isEmpty(selectAccountArray)) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        String tenantNo = TenantUtils.getTenantNo();
        // Each entry is queried and saved on its own, with no transaction opened here, so an
        // exception part way keeps the entries already saved and skips the rest.
        for (int i = 0; i < selectAccountArray.size(); i++) {
            JSONObject account = selectAccountArray.getJSONObject(i);
            this.save(account, userId, tenantNo, taxPeriod);
        }
    }


    /**
     * Unlike saveSelectLogAndAccount, this has no branch for a missing serial number, and it uses
     * the Date passed in rather than parsing a string.
     */
    private void save(JSONObject account, String userId, String tenantNo, Date taxPeriod) {
        String serialNo = account.getString("serial_no");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject queryObject = QueryServiceHelper.queryOne("rim_invoice",
                "id,invoice_code,invoice_no,total_amount,invoice_amount,total_tax_amount,saler_tax_no,saler_name,manage_status,invoice_type,org,authenticate_flag",
                new QFilter[]{serialFilter, tenantFilter});
        DynamicObject accountObject = getNewSelectAccount(account, queryObject, userId, tenantNo, taxPeriod);

        SaveServiceHelper.save(new DynamicObject[]{accountObject});
    }

    /**
     * Maps one JSON entry plus an invoice row into an unsaved rim_select_account. Type, org,
     * seller and manage status come from mainObject, selection fields come from the entry, and
     * code, number and tax amounts come from mainObject with the entry as fallback.
     */
    private DynamicObject getNewSelectAccount(JSONObject account, DynamicObject mainObject, String userId, String tenantNo, Date taxPeriod) {
        DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
        accountObject.set("serial_no", account.getString("serial_no"));
        accountObject.set("batch_no", account.get("batch_no"));
        accountObject.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type")));
        accountObject.set("org", DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org")));
        accountObject.set("deduction_purpose", account.get("deduction_purpose"));

        BigDecimal totalTaxAmount = mainObject.getBigDecimal("total_tax_amount");
        // A zero stored total tax takes the entry's total_tax_amount, and the effective tax then
        // falls back to that result. For example, stored 0, entry total 50 and entry effective 0
        // give a total of 50 and an effective amount of 50.
        if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
            totalTaxAmount = BigDecimalUtil.transDecimal(account.get("total_tax_amount"));
        }
        BigDecimal singleEffectiveTaxAmount = BigDecimalUtil.transDecimal(account.get("effective_tax_amount"));
        if (BigDecimal.ZERO.compareTo(singleEffectiveTaxAmount) == 0) {
            singleEffectiveTaxAmount = totalTaxAmount;
        }
        accountObject.set("effective_tax_amount", singleEffectiveTaxAmount);
        accountObject.set("select_result", account.get("select_result"));
        accountObject.set("handle_status", account.get("handle_status"));
        // Code and number fall back to the entry only when mainObject returns null for them, not
        // when it returns an empty string.
        accountObject.set("invoice_code", Optional.ofNullable(mainObject.getString("invoice_code")).orElseGet(() -> account.getString("invoice_code")));
        accountObject.set("invoice_no", Optional.ofNullable(mainObject.getString("invoice_no")).orElseGet(() -> account.getString("invoice_no")));

        BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(mainObject.get("invoice_amount"));
        // invoice_amount is stored only when it is above zero; otherwise total_amount is stored,
        // so invoice_amount 0 with total_amount 113 stores 113.
        if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
            accountObject.set("invoice_amount", invoiceAmount);
        } else {
            accountObject.set("invoice_amount", mainObject.get("total_amount"));
        }

        accountObject.set("total_tax_amount", totalTaxAmount);
        accountObject.set("saler_tax_no", mainObject.get("saler_tax_no"));
        accountObject.set("saler_name", mainObject.get("saler_name"));

        accountObject.set("manage_status", mainObject.get("manage_status"));
        accountObject.set("select_status", account.getString("select_status"));
        accountObject.set("creater", userId);
        // taxPeriod is null when the log parameters carried no period.
        accountObject.set("tax_period", taxPeriod);
        accountObject.set("pre_authenticate_flag", account.get("pre_authenticate_flag"));
        accountObject.set("select_opera_type", account.get("select_opera_type"));
        accountObject.set("not_deductible_type", account.get("not_deductible_type"));
        accountObject.set("tenant_no", tenantNo);
        accountObject.set("create_time", new Date());
        accountObject.set("update_time", new Date());
        return accountObject;
    }

}

/*
 * Polls the remote service for the outcome of asynchronous invoice selection batches and writes it
 * back to the selection log and its selection account rows. queryAsyncSelectResultByBatchNo hands
 * the work to a thread pool, querySelectResultByBatchNo picks the pending logs for the given batch
 * numbers, and querySelectResult handles one log under a distributed lock keyed by its batch
 * number. Successful invoices are passed on to DeductInvoiceOperateService. The previous flags of
 * failed invoices go to recoverMainInvoiceStatus. Both go in one transaction with the log and
 * account saves.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @Description 航信异步勾选结果查询服务
 */
public class AisinoAsyncDeductSelectService extends AsyncDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(AisinoAsyncDeductSelectService.class);


    @Override
    public void queryAsyncSelectResultByBatchNo(List<String> batchNoList) {
        // Runs querySelectResultByBatchNo on a pool thread under the task name shown, so the
        // caller returns without waiting for any result.
        ThreadPools.executeOnceIncludeRequestContext("AsyncSelectResultByBatchNoRun", () -> querySelectResultByBatchNo(batchNoList));
    }

    @Override
    public void querySelectResultByBatchNo(List<String> batchNoList) {
        // 查询勾选日志
        QFilter qFilter = new QFilter("batch_no", "in", batchNoList);
        // Only logs still at handle_status "3" are polled; querySelectResult moves a log to "1"
        // once nothing is left handling, so a finished batch drops out of later polls.
        QFilter statusFilter = new QFilter("handle_status", "=", "3");
        DynamicObject[] selectLogList = BusinessDataServiceHelper.load("rim_select_log",
                "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,update_time",
                new QFilter[]{qFilter, statusFilter});
        // An empty batch list or no pending log means nothing is queried or saved.
        if (!ObjectUtils.isEmpty(selectLogList)) {
            for (DynamicObject rimSelectLog : selectLogList) {
                querySelectResult(rimSelectLog);
            }
        }
    }

    @Override
    public void querySelectResult(DynamicObject rimSelectLog) {
        String batchNo = rimSelectLog.getString("batch_no");
        LOGGER.info("开始查询异步勾选结果:{}", batchNo);
        // The tax period is reduced to a six-character year-month string and copied into every
        // successful invoice row.
        String taxPeriod = DateUtils.format(rimSelectLog.getDate("tax_period"), "yyyyMM");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(rimSelectLog.get("org"));
        DeductService deductService = new AisinoDeductService(orgId);
        // 添加分布式锁控制多线程竞争
        JSONObject paramJson = new JSONObject();
        paramJson.put("batchNo", batchNo);
        paramJson.put("taxNo", rimSelectLog.getString("tax_no"));
        // One lock per batch number keeps two threads from applying the same batch twice, while
        // different batches can still run at once.
        String key = "rim.aisinoasyncdeduct-" + batchNo;
        try (DLock dLock = DLock.create(key, "航信异步勾选结果")) {
            // If another holder has the lock, this call does nothing and that holder processes the
            // batch.
            if (dLock.tryLock()) {
                try {
                    // 调用查询接口获取异步勾选结果
                    JSONObject queryResult = deductService.gxInvoicesQuery(paramJson);
                    // A null or unsuccessful response leaves the log and accounts untouched, so
                    // the batch stays pending for the next poll.
                    if (queryResult != null && ResultContant.isSuccess(queryResult)) {
                        JSONObject queryData = queryResult.getJSONObject("data");
                        JSONArray success = queryData.getJSONArray("success");
                        JSONArray fail = queryData.getJSONArray("fail");
                        JSONArray handling = queryData.getJSONArray("handling");
                        // Counts are overwritten with the latest totals from the response on each
                        // poll, not added to earlier values.
                        rimSelectLog.set("success_num", success.size());
                        rimSelectLog.set("fail_num", fail.size());
                        // While the handling list still has items, handle_status stays "3" and the
                        // batch is polled again later.
                        if (CollectionUtils.isEmpty(handling)) {
                            rimSelectLog.set("handle_status", "1");
                        }
                        // Returns before any save, so the counts and status just set on the log
                        // are not persisted in this pass.
                        if (CollectionUtils.isEmpty(success) && CollectionUtils.isEmpty(fail)) {
                            return;
                        }
                        // 查询勾选台账发票
                        QFilter batchNofilter = new QFilter("batch_no", "=", batchNo);
                        DynamicObject[] rimSelectAccountList = BusinessDataServiceHelper.load("rim_select_account",
                                "serial_no,invoice_type,invoice_code,invoice_no,handle_status,select_result,update_time,deduction_purpose,pre_authenticate_flag,select_status",
                                batchNofilter.toArray());
                        // Accounts are keyed by invoice code, "-" and invoice number, e.g. code
                        // "A" and number "1" give "A-1", the same key built from each remote item;
                        // a duplicate key keeps the last row loaded.
                        Map<String, DynamicObject> rimSelectAccountMap = new HashMap<>(rimSelectAccountList.length);
                        List<DynamicObject> rimSelectAccountUpdateList = new ArrayList<>(8);
                        for (DynamicObject rimSelectAccount : rimSelectAccountList) {
                            rimSelectAccountMap.put(rimSelectAccount.getString("invoice_code") + "-" + rimSelectAccount.getString("invoice_no"), rimSelectAccount);
                        }
                        // 更新已勾选发票抵扣状态
                        JSONArray updateSelectInvoiceArray = new JSONArray();
                        JSONObject obj = null;
                        JSONObject jsonObject = null;
                        // Ends up holding the deduction purpose of the last successful account
                        // row; that single value is passed with the whole batch to
                        // updateBatchSelectedInvoice.
                        String deductionPurpose = "";
                        // 勾选成功
                        if (!CollectionUtils.isEmpty(success)) {
                            for (int i = 0; i < success.size(); i++) {
                                obj = success.getJSONObject(i);
                                // A remote item with no matching account row gives null here. The
                                // next line then throws, and the outer catch logs it, so nothing
                                // in this batch is saved.
                                DynamicObject rimSelectAccount = rimSelectAccountMap.get(obj.getString("invoiceCode") + "-" + obj.getString("invoiceNo"));
                                deductionPurpose = rimSelectAccount.getString("deduction_purpose");
                                rimSelectAccount.set("handle_status", "1");
                                rimSelectAccount.set("select_result", obj.getString("selectResult"));
                                rimSelectAccount.set("update_time", new Date());
                                rimSelectAccountUpdateList.add(rimSelectAccount);
                                jsonObject = new JSONObject();
                                // 流水号
                                jsonObject.put("serial_no", rimSelectAccount.getString("serial_no"));
                                // 发票类型
                                jsonObject.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(rimSelectAccount.get("invoice_type")));
                                // 抵扣用途
                                jsonObject.put("deduction_purpose", obj.getString("deductionPurpose"));
                                // 有效抵扣税额
                                jsonObject.put("effective_tax_amount", obj.getBigDecimal("effectiveTaxAmount"));
                                // 抵扣期
                                jsonObject.put("tax_period", taxPeriod);
                                // 认证标志
                                jsonObject.put("authenticate_flag", obj.getString("authenticateFlag"));
                                jsonObject.put("select_time", obj.getString("selectDate"));
                                jsonObject.put("not_deductible_type", obj.getString("notDeductibleType"));
                                updateSelectInvoiceArray.add(jsonObject);
                            }
                            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                            // Called once, after the loop, with one JSON row per successful
                            // invoice.
                            deductInvoiceOperateService.updateBatchSelectedInvoice(updateSelectInvoiceArray, deductionPurpose);
                        }
                        // Collects, per failed invoice serial number, the flag that
                        // recoverMainInvoiceStatus receives.
                        Map<String, String> serialNoStatusMap = new HashMap<>(8);
                        // 勾选失败
                        if (!CollectionUtils.isEmpty(fail)) {
                            for (int i = 0; i < fail.size(); i++) {
                                obj = fail.getJSONObject(i);
                                DynamicObject rimSelectAccount = rimSelectAccountMap.get(obj.getString("invoiceCode") + "-" + obj.getString("invoiceNo"));
                                rimSelectAccount.set("handle_status", "1");
                                rimSelectAccount.set("select_result", obj.getString("selectResult"));
                                rimSelectAccount.set("update_time", new Date());
                                rimSelectAccountUpdateList.add(rimSelectAccount);
                                // With no stored pre-authenticate flag, one is derived from
                                // select_status: "1" gives "0", and any other value, including
                                // empty, gives "1".
                                String preAuthenticateFlag = rimSelectAccount.getString("pre_authenticate_flag");
                                if (StringUtils.isEmpty(preAuthenticateFlag)) {
                                    preAuthenticateFlag = "1".equals(rimSelectAccount.getString("select_status")) ? "0" : "1";
                                }
                                // 记录主发票状态 key-流水号 value-原勾选状态
                                serialNoStatusMap.put(rimSelectAccount.getString("serial_no"), preAuthenticateFlag);
                            }
                        }
                        // 保存勾选日志和发票台账
                        TXHandle txHandle = TX.required();
                        // Status recovery, log save and account save share one transaction. Any
                        // throwable marks it for rollback and is rethrown, so a partial write does
                        // not stay.
                        try {
                            recoverMainInvoiceStatus(serialNoStatusMap);
                            SaveServiceHelper.save(new DynamicObject[]{rimSelectLog});
                            SaveServiceHelper.save(rimSelectAccountUpdateList.toArray(new DynamicObject[rimSelectAccountUpdateList.size()]));
                        } catch (Throwable e) {
                            LOGGER.error("勾选日志/台账失败", e);
                            txHandle.markRollback();
                            throw e;
                        } finally {
                            txHandle.close();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only logged, not rethrown; a rolled-back or failed batch
                    // keeps status "3" and is retried on a later poll.
                    LOGGER.error("航信异步查询勾选结果失败:" + batchNo, e);
                } finally {
                    // The lock is released even when the query or save fails, so the next poll can
                    // take it.
                    dLock.unlock();
                }
            }
        }
    }
}

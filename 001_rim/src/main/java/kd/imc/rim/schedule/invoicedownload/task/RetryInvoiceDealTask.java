/*
 * Scheduled cleanup and retry job for the invoice download tables. It runs under a cluster lock,
 * so only the holder of the lock does the work. Each run deletes old synced rim_down_input rows,
 * resets recent sync failures, and optionally resets recent download logs. It then purges old
 * rim_select_account rows with their rim_select_log rows, moves old download logs to gov_status
 * "5", and finally back-fills org on rim_down_account in batches. Each step catches and logs its
 * own exceptions, so one failing step does not stop the later ones. Every age cutoff is the start
 * of the day N days back, where N is fixed or passed as a default to getPageSizeFromConfig.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.compress.utils.Sets;

/**
 * @description:重置失败数据并清理过期数据
 */
public class RetryInvoiceDealTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(RetryInvoiceDealTask.class);

    /**
     * Default age in days passed to getPageSizeFromConfig when deleting synced rim_down_input rows
     * and when updating old download logs.
     */
    private static final Integer MAX_DOWN_INPUT = 60;

    /**
     * Fixed window in days for retryDealInvoice; unlike the other limits it is not passed through
     * configuration.
     */
    private static final Integer MAX_RETRY_DEAL_DATE = 5;

    /**
     * Default age in days for purging rim_select_account rows.
     */
    private static final Integer MAX_SELECT_ACCOUNT_DEAL_DATE = 90;

    /**
     * Default cap on how many rows one step deletes or updates in a single run.
     */
    private static final Integer MAX_DELETE_COUNT = 50000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("处理失败重试定时任务执行开始... ");
        // When tryLock fails the whole run is skipped rather than waiting, so two runs never do
        // these steps at the same time.
        try (DLock lock = DLock.create("RetryDealInvoiceLookTask", "RetryDealInvoiceLookTask")) {
            if (lock.tryLock()) {
                //删除过期的已同步临时数据
                deleteOverdueInvoiceTpl();
                //重置近几天同步失败的数据
                retryDealInvoice();
                //重置下载状态
                retryDownInvoice();
                //清除勾选台账
                deleteOverdueSelectAccount();
                //重置下载日志
                updateOverdueDownLog();
                //update downaccount org
                for (int i = 0; i < 50; i++) {
                    // Each call handles up to 10000 accounts and returns 0 when none are left,
                    // when the feature is switched off, or on an error. The loop caps a run at 50
                    // calls. For example, 25000 accounts without org take three saving calls, and
                    // a fourth call finds none and breaks the loop.
                    int result = updateDownAccountOrg();
                    if (result == 0) {
                        break;
                    }
                }
            } else {
                LOGGER.info("RetryDealInvoiceLookTask-Lock");
            }
        }
    }

    /**
     * 将近几天同步失败的数据重置为待处理
     */
    private void retryDealInvoice() {
        try {
            // The cutoff is midnight five days back, so a run at any hour today covers every row
            // created since the start of that day.
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), -MAX_RETRY_DEAL_DATE));
            QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
            // Only rows with sync_status "0" are touched; besides the status change to "2",
            // handle_num is cleared to 0.
            QFilter statusFilter = new QFilter("sync_status", "=", "0");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_down_input", "sync_status,handle_num,modifytime", new QFilter[]{dateFilter, statusFilter});
            if (!ObjectUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set("sync_status", "2");
                    dynamicObject.set("handle_num", 0);
                    dynamicObject.set("modifytime", new Date());
                }
                // All loaded rows are saved in one batch; an exception is logged and swallowed so
                // execute moves on to the next step.
                SaveServiceHelper.save(dynamicObjects);
            }
        } catch (Exception e) {
            LOGGER.error("重置失败的发票状态报错", e);
        }
    }

    /**
     * 按配置重置近期下载日志的下载状态
     */
    private void retryDownInvoice() {
        try {
            String retryFlag = RimConfigUtils.getConfig("rim_deduction", "retry_down_invoice");
            // Only the config value "1" enables this reset; any other value, or none, skips it.
            if ("1".equals(retryFlag)) {
                // The window passes 5 as the default with the key retry_down_invoice_days.
                int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(5, "retry_down_invoice_days");
                Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), -maxDateInt));
                QFilter dateFilter = new QFilter("apply_date", ">=", maxDate);
                QFilter statusFilter = new QFilter("gov_status", "in", new String[]{"1", "8"});
                QFilter inoutFilter = new QFilter("inout", "in", new String[]{"1", "2"});
                QFilter stepFilter = new QFilter("apply_step", "=", 1);
                // Matches logs applied within the window with gov_status "1" or "8", inout "1" or
                // "2" and apply_step 1; each one is set to gov_status "6".
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_down_log", "gov_status,modifytime", new QFilter[]{dateFilter, statusFilter, inoutFilter, stepFilter});
                if (!ObjectUtils.isEmpty(dynamicObjects)) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("gov_status", "6");
                        dynamicObject.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(dynamicObjects);
                }
            }
        } catch (Exception e) {
            LOGGER.error("重置下载状态报错", e);
        }
    }

    /**
     * 清除过期的已同步临时数据
     */
    private void deleteOverdueInvoiceTpl() {
        try {
            // The age comes from max_down_input (default 60) and the per-run cap from
            // max_delete_count (default 50000).
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DOWN_INPUT, "max_down_input");
            int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_delete_count");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), -maxDateInt));
            QFilter dateFilter = new QFilter("modifytime", "<", maxDate);
            QFilter statusFilter = new QFilter("sync_status", "=", "1");
            // Only primary keys are fetched, unordered and limited to maxDeleteCount, so a large
            // backlog is cleared over several runs; for example, 120000 eligible rows need three
            // runs at the default cap.
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_down_input", new QFilter[]{dateFilter, statusFilter}, null, maxDeleteCount);
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_down_input"), primaryKeys.toArray());
            }
        } catch (Exception e) {
            LOGGER.error("清除60天前的临时数据报错", e);
        }
    }

    /**
     * 删除90天前勾选台账
     */
    private void deleteOverdueSelectAccount() {
        try {
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SELECT_ACCOUNT_DEAL_DATE, "max_select_account");
            int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_delete_count");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), -maxDateInt));
            QFilter dateFilter = new QFilter("update_time", "<", maxDate);
            // Reads only id and batch_no, with no ordering, capped at maxDeleteCount rows.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_select_account", "id,batch_no", dateFilter.toArray(), null, maxDeleteCount);
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                // The sets keep each id and each batch number once, so the IN filter below holds
                // no duplicates.
                Set<Object> ids = Sets.newHashSet();
                Set<String> batchNos = Sets.newHashSet();
                dynamicObjects.forEach(s -> {
                    ids.add(s.get("id"));
                    batchNos.add(s.getString("batch_no"));
                });
                // Accounts are deleted first, then every rim_select_log row whose batch_no is
                // among the deleted accounts' batch numbers.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_select_account"), ids.toArray());
                QFilter batchNoFilter = new QFilter("batch_no", "in", batchNos);
                //清除对应的勾选日志
                DeleteServiceHelper.delete("rim_select_log", batchNoFilter.toArray());
            }
        } catch (Exception e) {
            LOGGER.error("清除90天前的勾选日志报错", e);
        }
    }

    /**
     * 重置下载日志状态
     */
    private void updateOverdueDownLog() {
        try {
            // The age comes from max_update_logs (default 60) and the cap from
            // max_update_logs_count (default 50000).
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DOWN_INPUT, "max_update_logs");
            int maxUpdateCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_update_logs_count");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), -maxDateInt));
            // Logs last modified before the cutoff with gov_status "2" or "6" are moved to "5";
            // the new status falls outside this filter, so the same log is not picked up again.
            QFilter dateFilter = new QFilter("modifytime", "<", maxDate).and("gov_status", "in", new String[]{"2", "6"});
            DynamicObject[] logObjects = BusinessDataServiceHelper.load("rim_down_log", "id,modifytime,gov_status", dateFilter.toArray(), null, maxUpdateCount);
            if (!ObjectUtils.isEmpty(logObjects)) {
                for (DynamicObject logObject : logObjects) {
                    logObject.set("modifytime", new Date());
                    logObject.set("gov_status", "5");
                }
                SaveServiceHelper.save(logObjects);
            }
        } catch (Exception e) {
            LOGGER.error("更新60天前的下载日志报错", e);
        }
    }


    /**
     * 初始化下载台账org
     *
     * @return 返回值 0、完成，1未完成
     */
    private int updateDownAccountOrg() {
        // A config value of "0" switches this back-fill off; the method writes that value itself
        // once no account is left without an org.
        String flag = RimConfigUtils.getConfig("rim_deduction", "update_downaccount_org");
        if ("0".equals(flag)) {
            return 0;
        }
        try {
            // An account counts as missing its org when org is 0 or null.
            QFilter orgFilter = new QFilter("org", "=", 0L).or("org", "is null", null);
            // Loads at most 10000 accounts per call, newest-modified first.
            DynamicObject[] accountObjects = BusinessDataServiceHelper.load("rim_down_account", "id,batch_no,org,modifytime", orgFilter.toArray(), "modifytime desc", 10000);
            if (!ObjectUtils.isEmpty(accountObjects)) {
                Set<String> batchNos = Sets.newHashSet();
                Map<String, Long> orgMap = Maps.newHashMap();
                for (DynamicObject account : accountObjects) {
                    batchNos.add(account.getString("batch_no"));
                }
                QFilter qFilter = new QFilter("batch_no", "in", batchNos);
                // Each account's org is taken from the download log that has the same batch
                // number.
                DynamicObjectCollection query = QueryServiceHelper.query("rim_down_log", "batch_no,org", qFilter.toArray());
                if (CollectionUtils.isEmpty(query)) {
                    // When no log matches, the method returns 1 without saving, so the caller
                    // calls again with the same accounts until it reaches its 50-call limit.
                    return 1;
                }
                for (DynamicObject dynamicObject : query) {
                    // If several logs share a batch number, the last one read wins.
                    orgMap.put(dynamicObject.getString("batch_no"), DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org")));
                }
                for (DynamicObject account : accountObjects) {
                    String batchNo = account.getString("batch_no");
                    Long orgId = orgMap.get(batchNo);
                    // Accounts whose batch has no log keep their missing org and are loaded again
                    // by later calls.
                    if (orgId == null) {
                        continue;
                    }
                    account.set("org", orgId);
                    account.set("modifytime", new Date());
                }
                // Every loaded account is saved, changed or not, and the method then falls through
                // to return 1.
                SaveServiceHelper.save(accountObjects);
            } else {
                // Nothing is left to fix, so the update_downaccount_org switch is stored as "0",
                // by updating existing rows or inserting a new one.
                QFilter qFilter = new QFilter("config_key", "=", "rim_deduction_update_downaccount_org").and("config_type", "=", "rim_deduction");
                DynamicObject[] configurations = BusinessDataServiceHelper.load("invsm_param_configuration", "fid,config_value", qFilter.toArray());
                if (!ObjectUtils.isEmpty(configurations)) {
                    for (DynamicObject configuration : configurations) {
                        configuration.set("config_value", "0");
                    }
                    SaveServiceHelper.save(configurations);
                } else {
                    DynamicObject configuration = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                    configuration.set("config_type", "rim_deduction");
                    configuration.set("config_key", "rim_deduction_update_downaccount_org");
                    configuration.set("config_value", "0");
                    SaveServiceHelper.save(new DynamicObject[]{configuration});
                }
                // The rim_deduction cache entry is removed after the write, so a cached copy does
                // not hide the new "0".
                CacheHelper.remove("rim_deduction");
                return 0;
            }
        } catch (Exception e) {
            LOGGER.error("初始化下载台账org报错", e);
            // Returning 0 on an error ends the caller's loop.
            return 0;
        }
        return 1;
    }

}

/*
 * Pulls invoice history from a remote invoice service one page at a time for one client account,
 * saves each invoice on a shared pool of six worker threads, and records the outcome on
 * rim_his_sync_log rows. start hands the waiting log rows to InvoiceHisDataSyncThread, while sync
 * handles one account directly under a per-client distributed lock. Both paths resolve credentials
 * through getConfig, download through getData and write the result with setLogObject. getData
 * stops at the first empty page, at a failed response, or when the sync_his switch is turned off
 * between pages. queryClients builds the list of accounts to import from two config entities.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class InvoiceHisDataSyncService {

    private static Log LOGGER = LogFactory.getLog(InvoiceHisDataSyncService.class);
   
    //保存发票的线程池，最多6个并发
    private static ThreadPool hisDataSaveThreadPool = ThreadPools.newFixedThreadPool("InvoiceHisDataSyncService", 6);

    public static final String KEY_ORG_ID = "org_id";
    public static final String KEY_DATA_START_DATE = "data_start_time";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME = "end_time";
    public static final String KEY_COUNT = "count";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MSG = "message";
    public static final String KEY_CACHE = "rim_history_data";
    /**
     * Values stored in rim_his_sync_log.status: sync only picks up a row in STATUS_WAITING, sets
     * it to STATUS_SYNCING while it runs, and setLogObject ends it at STATUS_SUCCESS or
     * STATUS_FAIL.
     */
    public static final String STATUS_FAIL = "0";
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_WAITING = "2";
    public static final String STATUS_SYNCING = "3";

    /**
     * True only when config sync_his is exactly "1"; getData re-reads it before every page, so
     * turning it off stops a running download.
     */
    public static boolean needSync() {
        return "1".equals(RimConfigUtils.getConfig("sync_his"));
    }

    /**
     * 启动同步线程
     */
    public static void start() {
        // The current RequestContext is captured in the thread object so that run can restore it
        // on the pool thread.
        if (needSync()) {
            // 设置异步线程
            InvoiceHisDataSyncThread thread = new InvoiceHisDataSyncThread(RequestContext.get());
            ThreadPools.executeOnceIncludeRequestContext("InvoiceHisDataSyncService-start", thread);
        }
    }
    
    /**
     * 同步数据
     * @param logId
     * @param orgId
     * @param clientId
     * @param startTime
     * @param endTime
     * @param syncType 1;正常导入1年以上的数据 2，持续导入数据，比如昨天的数据
     */
    public static void sync(Long logId,  Long orgId, String clientId, 
            String startTime, String endTime, String syncType) {
        
        // A given log row is only reprocessed while it is still waiting; if no row is found for
        // the id, the method goes on and getSyncLogObj supplies one later.
        DynamicObject logObj = null;
        if (logId != null && logId > 0L) {
            logObj = BusinessDataServiceHelper.loadSingle(logId, "rim_his_sync_log");
            if (logObj != null) {
                String status = logObj.getString("status");
                if (!STATUS_WAITING.equals(status)) {
                    // 已处理
                    return;
                }
            }
        }

        // 获取clientid信息
        Map<String, Object> config = getConfig(orgId, clientId);
        // With no enabled account config the call returns without creating or updating any log
        // row.
        if (config == null) {
            // 未找到对应的账号配置
            return;
        }

        String clientSecret = (String)config.get("client_secret");
        String taxNo = (String)config.get("tax_no");
        String companyName = (String)config.get("company_name");

        // The lock name includes the client id, so different accounts can sync in parallel.
        // tryLock does not wait; if another node holds the lock, the call returns and the row
        // keeps its status.
        DLock lock = DLock.create("InvoiceHisDataSyncService" + clientId, "下载历史发票锁");
        if (lock.tryLock()) {
            try {
                // Without a loaded row, getSyncLogObj reuses a row with the same org, client, sync
                // type and data date, or creates one. A loaded waiting row is saved as
                // STATUS_SYNCING before the slow download, so a second call for the same id
                // returns early.
                if (logObj == null) {
                    logObj = getSyncLogObj(orgId, clientId, syncType, startTime);
                } else {
                    // 修改标识，防止多次处理
                    logObj.set("status", STATUS_SYNCING);
                    logObj.set("start_time", new Date());
                    SaveServiceHelper.save(new DynamicObject[] {logObj});
                }

                // getData catches its own exceptions and reports them as error codes, so the row
                // below is still filled in and saved when the download fails.
                JSONObject getDataResult = getData(orgId, clientId, clientSecret, startTime, endTime);

                LOGGER.info("下载历史发票数据{},{}", clientId, getDataResult.toJSONString());

                logObj.set("org", orgId);
                logObj.set("tax_no", taxNo);
                logObj.set("company_name", companyName);
                logObj.set("clientid", clientId);
                logObj.set("data_date", startTime);
                logObj.set("sync_type", syncType);
                setLogObject(getDataResult, logObj);
                SaveServiceHelper.save(new DynamicObject[] {logObj});

                // Other rows for the same org, client and data date, apart from logId, are marked
                // successful so they are not downloaded again. At most 100 are loaded, and when
                // startTime is null no date condition is built.
                if (STATUS_SUCCESS.equals(logObj.getString("status"))) {
                    // 成功，同一日期的其他记录也标记为成功
                    QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
                    QFilter idFilter = new QFilter("id", QCP.not_equals, logId);
                    QFilter clientidFilter = new QFilter("clientid", QCP.equals, clientId);
                    QFilter dataDateFilter = null;
                    if (null != startTime) {
                        dataDateFilter = new QFilter("data_date", QCP.equals, startTime);
                    }
                    List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log",
                        new QFilter[] {orgFilter, clientidFilter, idFilter, dataDateFilter}, null, 100);
                    if (!CollectionUtils.isEmpty(list)) {
                        MainEntityType mainEntityType =
                            EntityMetadataCache.getDataEntityType("rim_his_sync_log");
                        DynamicObject[] logList = BusinessDataServiceHelper.load(list.toArray(), mainEntityType);
                        for (DynamicObject log : logList) {
                            // 编辑成功
                            log.set("status", STATUS_SUCCESS);
                            log.set("end_time", new Date());
                        }
                        SaveServiceHelper.save(logList);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 根据http返回的结果处理日志
     * @param getDataResult
     * @param logObj
     */
    public static void setLogObject(JSONObject getDataResult, DynamicObject logObj) {
        // deal_times grows by one on each call, on top of the increment getSyncLogObj already
        // made. start_time and end_time are overwritten with the download's own timestamps, and
        // page_no is the last page that returned data.
        int dealTimes = BigDecimalUtil.transDecimal(logObj.get("deal_times")).intValue();
        logObj.set("deal_times", dealTimes + 1);

        logObj.set("start_time", getDataResult.get("startTime"));
        logObj.set("end_time", getDataResult.get("endTime"));
        logObj.set("success", getDataResult.get("successCount"));
        logObj.set("page_no", getDataResult.get("pageNo"));

        String errorCode = getDataResult.getString("errcode");

        StringBuilder sb = new StringBuilder();
        // Only errcode 0000, which getData sets on reaching an empty page, counts as success, e.g.
        // 成功：请求耗时：120ms,处理耗时340. A failure joins code and description directly, e.g.
        // 失败：8001强制停止,请求耗时：50.
        if ("0000".equals(errorCode)) {
            logObj.set("status", InvoiceHisDataSyncService.STATUS_SUCCESS);
            sb.append("成功：请求耗时：").append(getDataResult.get("httpTime"));
            sb.append("ms,处理耗时").append(getDataResult.get("saveTime"));
        } else {
            logObj.set("status", InvoiceHisDataSyncService.STATUS_FAIL);
            sb.append("失败：").append(getDataResult.getString("errcode"));
            sb.append(getDataResult.getString("description"));
            sb.append(",请求耗时：").append(getDataResult.get("httpTime"));
        }

        logObj.set("msg", sb.toString());
    }

    /**
     * Queries at most two matching keys but uses only the first; a new row starts with deal_times
     * 1, and an existing row gets one added.
     */
    private static DynamicObject getSyncLogObj(Long orgId, String clientId, String syncType,
        String dataDate) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter clientidFilter = new QFilter("clientid", QCP.equals, clientId);
        QFilter syncTypeFilter = new QFilter("sync_type", QCP.equals, syncType);
        QFilter dataDateFilter = null;
        if (null != dataDate) {
            dataDateFilter = new QFilter("data_date", QCP.equals, dataDate);
        }

        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log",
            new QFilter[] {orgFilter, clientidFilter, syncTypeFilter, dataDateFilter}, null, 2);

        DynamicObject obj = null;

        if (pks == null || pks.isEmpty()) {
            obj = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_log");
            obj.set("deal_times", 1);
        } else {
            obj = BusinessDataServiceHelper.loadSingle(pks.get(0), "rim_his_sync_log");
            int times = obj.getInt("deal_times");
            obj.set("deal_times", times + 1);
        }
        return obj;
    }
    
    /**
     * The summary JSON gets all its fields on every path, failures included, because the try block
     * catches everything and the fields are written after it.
     */
    public static JSONObject getData(Long orgId, String clientId, String clientSecret, String startTime, String endTime) {
        JSONObject resultObject = new JSONObject();
        resultObject.put("startTime", new Date());
        int pageNo = 0;
        resultObject.put("pageNo", pageNo);

        String errorCode = "";
        String errorMsg = "";
        long httpTime = 0;
        long saveTime = 0;
        int successCount = 0;

        try {
            AwsFpyService service = AwsFpyService.newInstance("sync_his");
            String token = null;
            // A MsgException from token retrieval keeps its own code; any other failure becomes
            // code 0001.
            try {
                token = service.getAccessToken(clientId, clientSecret);
            } catch (MsgException e) {
                throw e;
            } catch (Exception e) {
                throw new MsgException(e, "0001", "获取token失败");
            }

            String url = service.getUrl("query_invoice", token);
            RequestContext request = RequestContext.get();

            JSONObject param = new JSONObject();
            param.put("erpTenantId", request.getTenantId());
            // synchis_pagesize must lie between 1 and 500: 0, a negative value or 800 all become
            // 300, while 200 is kept.
            int pageSize = BigDecimalUtil
                .transDecimal(RimConfigUtils.getConfig("synchis_pagesize")).intValue();
            if (pageSize < 1 || pageSize > 500) {
                pageSize = 300;
            }
            param.put("pageSize", pageSize);
            // Empty start or end times are left out of the request instead of being sent as empty
            // strings.
            if (StringUtils.isNotEmpty(startTime)) {
                param.put("updateTimeStart", startTime);
            }
            if (StringUtils.isNotEmpty(endTime)) {
                param.put("updateTimeEnd", endTime);
            }

            while (true) {
                // Checked before each page, so switching sync_his off ends the loop with 8001;
                // pages saved before that stay saved.
                if (!needSync()) {
                    errorCode = "8001";
                    errorMsg = "强制停止";
                    LOGGER.info("下载历史发票数据rim_config_synchis_stop开关打开，强制停止同步");
                    break;
                }
                // pageNo is raised before the request, so the first call asks for page 1, and each
                // page gets a fresh requestId.
                pageNo++;
                param.put("pageNo", pageNo);
                // 需要获取费用数据
                param.put("expenseInfo", "1");
                param.put("requestId", UUID.randomUUID());

                LOGGER.info("下载历史发票数据{},{},{}", clientId, param.toJSONString(), url);

                long start = System.currentTimeMillis();
                // A null response is retried once with the same parameters, requestId included;
                // the time of both attempts is added to httpTime.
                JSONObject result = service.postAppJson(url, param.toJSONString());
                if (null == result) {
                    // 重试一次
                    result = service.postAppJson(url, param.toJSONString());
                }
                httpTime += (System.currentTimeMillis() - start);

                // A non-empty data array is saved and the next page is requested; an empty or
                // missing array ends the loop with 0000. Example: three full pages and then an
                // empty one make four requests and leave pageNo at 3.
                if (ResultContant.isSuccess(result)) {
                    JSONArray data = result.getJSONArray("data");
                    if (data != null && !data.isEmpty()) {
                        long startSave = System.currentTimeMillis();
                        int size = data.size();

                        LOGGER.info("下载历史发票数据" + clientId + "耗时1：" + (System.currentTimeMillis() - start)
                            + "ms,pageNo" + pageNo + ",size:" + size);

                        successCount += saveInvoice(orgId, request, data);

                        saveTime += (System.currentTimeMillis() - startSave);
                        resultObject.put("pageNo", pageNo);

                        LOGGER.info("下载历史发票数据" + clientId + "耗时2：" + (System.currentTimeMillis() - start)
                            + "ms,pageNo:" + pageNo);
                    } else {
                        errorCode = "0000";
                        break;
                    }
                } else {
                    // The service's own errcode and description are kept; a result that is still
                    // null after the retry is recorded as 8002.
                    if (result != null) {
                        errorCode = result.getString("errcode");
                        errorMsg = result.getString("description");
                    } else {
                        errorCode = "8002";
                    }
                    LOGGER.info("下载历史发票失败" + clientId + ",result:" + result);
                    break;
                }
            }
        } catch (MsgException e) {
            // Other exceptions are logged and reported as 8008 with their message.
            errorCode = e.getErrorCode();
            errorMsg = e.getMessage();
        } catch (Exception e) {
            LOGGER.error("处理错误8008", e);
            errorCode = "8008";
            errorMsg = e.getMessage();
        }

        resultObject.put("errcode", errorCode);
        resultObject.put("description", errorMsg);
        resultObject.put("httpTime", httpTime);
        resultObject.put("saveTime", saveTime);
        resultObject.put("successCount", successCount);
        resultObject.put("endTime", new Date());

        return resultObject;
    }

    /**
     * Adds the org and override flags to each invoice and submits it, together with the caller's
     * RequestContext, to the shared pool. The returned count is the number of invoices submitted.
     */
    public static int saveInvoice(Long orgId, RequestContext request, JSONArray data) {
        List<Future<InvoiceSaveResult>> futureList = new ArrayList<>(8);

        int successCount = 0;
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            invoice.put("org_id", orgId);
            invoice.put("override", "1");
            invoice.put("overrideOrg", "0");

            InvoiceHisDataSaveCallable callable =
                new InvoiceHisDataSaveCallable(request, invoice);
            Future<InvoiceSaveResult> future = hisDataSaveThreadPool.submit(callable);
            futureList.add(future);

            // wait acts only on positive multiples of six. With 14 invoices it blocks after index
            // 6 on the first seven futures and after index 12 on the next six; the final call then
            // drains the last one, and the method returns 14.
            wait(futureList, i);
            successCount++;
        }
        // 6 always passes the multiple-of-six test, so any futures left from a partial batch are
        // waited on before returning.
        wait(futureList, 6);
        return successCount;

    }

    /**
     * Blocks on every collected future, then calls deleteExpenseFromCache and clears the list so
     * the next batch starts empty; for other indexes, or an empty list, it does nothing.
     */
    private static void wait(List<Future<InvoiceSaveResult>> futureList, int index) {
        if (index > 0 && index % 6 == 0 && !futureList.isEmpty()) {
            for (Future<InvoiceSaveResult> future : futureList) {
                try {
                    future.get();
                } catch (Exception e) {
                }
            }
            InvoiceHisDataSaveCallable.deleteExpenseFromCache();
            futureList.clear();
        }
    }

    /**
     * 根据clientid获取账号配置
     * @param orgId
     * @param clientId
     * @return
     */
    public static Map<String, Object> getConfig(Long orgId, String clientId) {
        // Takes the first enabled row for the client id from er_bd_kdinvoicecloudcfg, falling back
        // to er_bd_kdinvoicecloudcfgct, and returns null when neither has one. The org entry is
        // the orgId argument, not a column of the row.
        QFilter filter = new QFilter("client_id", QCP.equals, clientId);
        QFilter enableQFilter = new QFilter("enable", QCP.equals, true);

        // 主体配置
        DynamicObjectCollection configResult =
            QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
                "id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",
                new QFilter[] {filter, enableQFilter});

        if (!CollectionUtils.isEmpty(configResult)) {
            DynamicObject obj = configResult.get(0);
            Map<String, Object> client = new HashMap<>(8);
            client.put("org", orgId);
            client.put("tax_no", obj.get("taxregnum"));
            client.put("clientid", obj.get("client_id"));
            client.put("company_name", obj.get("firmname"));
            client.put("client_secret", obj.get("client_secret"));
            client.put("encrypt_key", obj.get("encrypt_key"));
            return client;
        }

        DynamicObjectCollection groupResult = QueryServiceHelper.query(
            "er_bd_kdinvoicecloudcfgct",
            "client_id,client_secret,encrypt_key,createorg,taxregnum,firmname",
            new QFilter[] {filter, enableQFilter});

        if (!CollectionUtils.isEmpty(groupResult)) {
            DynamicObject obj = groupResult.get(0);
            Map<String, Object> client = new HashMap<>(8);
            client.put("org", orgId);
            client.put("tax_no", obj.get("taxregnum"));
            client.put("clientid", obj.get("client_id"));
            client.put("client_secret", obj.get("client_secret"));
            client.put("encrypt_key", obj.get("encrypt_key"));
            client.put("company_name", obj.get("firmname"));
            return client;
        }

        return null;
    }

    /**
     * The set is seeded with the client ids whose rim_his_sync_config status is 0. set.add then
     * rejects those ids and any id already taken, so each client appears at most once, and
     * er_bd_kdinvoicecloudcfg rows win over er_bd_kdinvoicecloudcfgct rows.
     */
    public static List<Map<String, Object>> queryClients() {
        Set<String> set = new HashSet<>(8);
        // 不导入配置
        QFilter filter = new QFilter("status", QCP.equals, "0");
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_his_sync_config",
            "clientid", new QFilter[] {filter});
        for (DynamicObject obj : collect) {
            set.add(obj.getString("clientid"));
        }

        // 主体配置
        boolean enable = true;
        QFilter enableQFilter = new QFilter("enable", QCP.equals, enable);
        DynamicObjectCollection configResult =
            QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
                "id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",
                new QFilter[] {enableQFilter});

        List<Map<String, Object>> clientList = new ArrayList<>(8);

        for (DynamicObject obj : configResult) {
            String clientId = obj.getString("client_id");
            // Null, empty and whitespace-only client ids are skipped.
            if (clientId != null && !"".equals(clientId.trim())) {
                if (set.add(clientId)) {
                    Map<String, Object> client = new HashMap<>(8);
                    client.put("org", DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")));
                    client.put("tax_no", obj.get("taxregnum"));
                    client.put("clientid", obj.get("client_id"));
                    client.put("company_name", obj.get("firmname"));
                    client.put("client_secret", obj.get("client_secret"));
                    client.put("encrypt_key", obj.get("encrypt_key"));
                    clientList.add(client);
                }
            }
        }

        DynamicObjectCollection groupResult = QueryServiceHelper.query(
            "er_bd_kdinvoicecloudcfgct",
            "client_id,client_secret,encrypt_key,createorg,taxregnum,firmname",
            new QFilter[] {enableQFilter});

        for (DynamicObject obj : groupResult) {
            String clientId = obj.getString("client_id");
            if (clientId != null && !"".equals(clientId.trim())) {
                if (set.add(clientId)) {
                    Map<String, Object> client = new HashMap<>(8);
                    // For group-level configs the org is read from createorg instead of org.
                    client.put("org",
                        DynamicObjectUtil.getDynamicObjectLongValue(obj.get("createorg")));
                    client.put("tax_no", obj.get("taxregnum"));
                    client.put("clientid", obj.get("client_id"));
                    client.put("client_secret", obj.get("client_secret"));
                    client.put("encrypt_key", obj.get("encrypt_key"));
                    client.put("company_name", obj.get("firmname"));
                    clientList.add(client);
                }
            }
        }
        return clientList;
    }

}

/*
 * Scheduled job that takes download log records from rim_down_log and hands each one to an invoice
 * download service. Under a cluster lock, getDownLogIds reads a pending id list from the cache,
 * or, when the cache is empty, queries allowed logs created within the configured window.
 * getDownLogDynamicObject loads at most one page of them and caches the rest. downInvoice then
 * downloads either one log at a time or per tax number on a shared three-thread pool. The cache
 * key is the state carried between runs, so each run continues where the previous page stopped.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 下载进项发票数据
 **/
public class InputDownloadTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputDownloadTask.class);
    private static final String GOVSTATUS = "gov_status";
    private static final String CACHE_KEY = "invoice_input_down_cache";
    private static final String CONFIG_KEY = "inoutput_down_size";
    private static final String CONFIG_INPUT_DOWN_KEY = "inoutput_down_dates";
    /**
     * Also the wait batch size: downInvoice blocks after every THREADPOOL_SIZE submissions.
     */
    private static final int THREADPOOL_SIZE = 3;
    /**
     * Static, so one pool of three threads is shared by every execution of this task in the JVM.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputOutputDownloadTask", THREADPOOL_SIZE);
    private static final Integer MAX_INPUT_DOWN_DEAL_DATE = 60;
    /**
     * gov_status values a log must have to be queried; used only when no cached id list exists.
     */
    private static final Set<String> ALLOW_DOWN_STATUS = new HashSet<String>(8) {
        private static final long serialVersionUID = -2012333430055776732L;

        {
            add("2");
            add("6");
        }
    };

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载进项发票数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // Only one node runs the body at a time. If tryLock fails, the run just logs and returns,
        // leaving the cached ids for a later run.
        try (DLock lock = DLock.create("InputDownloadLockTask", "InputDownloadLockTask锁")) {
            if (lock.tryLock()) {
                //获取需要下载的详细日志信息,进行轮询下载
                List<Long> downLogIds = getDownLogIds();
                // Page size comes from InvoiceDownloadConstant, given 600 and the config key.
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(600, CONFIG_KEY);
                DynamicObject[] downLogDynamicObjects = getDownLogDynamicObject(downLogIds, pageSize);
                //下载详细发票数据
                downInvoice(requestContext, downLogDynamicObjects);
            } else {
                LOGGER.info("InputDownloadLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载进项发票数据定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * 下载发票
     *
     * @param requestContext
     * @param downLogDynamicObject
     */
    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObject) {
        InvoiceDownService downService = null;
        if (ObjectUtils.isEmpty(downLogDynamicObject)) {
            return;
        }
        // A config value of 1 selects the one-by-one path; any other value, or none, selects the
        // grouped pool path.
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "down_singlethread");
        //单线程逐条下载
        if("1".equals(isSinglethread)) {
            for(DynamicObject dynamicObject : downLogDynamicObject) {
                String taxNo = dynamicObject.getString("tax_no");
                // A service is created per log from its tax number. When the factory returns null,
                // that log is skipped without error.
                downService = InvoiceDownServiceFactory.newInstanceForDown(
                        "in_output", taxNo);
                if (downService != null) {
                    downService.invoiceDown(dynamicObject, requestContext);
                }
            }
            return;
        }
        // 按税号批量下载
        List<DynamicObject> downLogList = new ArrayList<>(Arrays.asList(downLogDynamicObject));
        //按照税号分组
        Map<String, List<DynamicObject>> logGroupMap = downLogList.stream().filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        if (!CollectionUtils.isEmpty(logGroupMap)) {
            Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            int index = 0;
            for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
                // One task carries all of a tax number's logs, so within a run no tax number is
                // downloaded by two threads.
                downService = InvoiceDownServiceFactory.newInstanceForDown(
                        "in_output", entry.getKey());
                InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, downService, entry.getValue());
                futureList.add(threadPool.submit(task));
                index += 1;
                // After every third submission the loop waits for all pending futures before
                // submitting more. With 7 tax numbers it waits after the 3rd and 6th, and the
                // block below waits for the 7th.
                if (!futureList.isEmpty() && index % THREADPOOL_SIZE == 0) {
                    for (Future<Boolean> future : futureList) {
                        try {
                            // Task exceptions are swallowed, so one failing tax number does not
                            // stop the others and leaves no trace here.
                            future.get();
                        } catch (Exception e1) {
                            //ignore
                        }
                    }
                    futureList.clear();
                }
            }
            if (!futureList.isEmpty()) {
                for (Future<Boolean> future : futureList) {
                    try {
                        future.get();
                    } catch (Exception e1) {
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * 根据日志id获取详细信息
     *
     * @param idList
     * @return
     */
    private DynamicObject[] getDownLogDynamicObject(List<Long> idList, int pageSize) {
        // A null or empty id list gives an empty array, which downInvoice treats as nothing to do.
        DynamicObject[] downInitDynamicObjects = new DynamicObject[0];
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_log");
            //如果日志id数量不超过配置的数量,则直接返回数据且清空缓存
            if (idList.size() <= pageSize) {
                // When everything fits in one page the cache is removed, so the next run queries
                // the database again.
                downInitDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
                CacheHelper.remove(CACHE_KEY);
            } else {
                // Example: 1000 ids with a page size of 600 load the first 600 and cache the other
                // 400. The next run reads those 400 from the cache, loads them all and clears it.
                List<Long> downIdList = idList.subList(0, pageSize);
                downInitDynamicObjects = BusinessDataServiceHelper.load(downIdList.toArray(), mainEntityType);
                idList.removeAll(downIdList);
                //把剩余的id加入缓存用于下次处理
                CacheHelper.put(CACHE_KEY, SerializationUtils.toJsonString(idList), 24 * 60 * 60);
            }
        }
        return downInitDynamicObjects;
    }

    /**
     * 获取下载日志的id集合
     *
     * @return
     */
    private List<Long> getDownLogIds() {
        // A cached list takes precedence over the query, so newly eligible logs are not picked up
        // until the cached ids are used up.
        String cache = CacheHelper.get(CACHE_KEY);
        List<Long> idList = Collections.emptyList();
        if (!StringUtils.isEmpty(cache)) {
            idList = SerializationUtils.fromJsonStringToList(cache, Long.class);
        } else {
            // 只查询配置天数内创建的下载日志
            int maxDownDates = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_INPUT_DOWN_DEAL_DATE, CONFIG_INPUT_DOWN_KEY);
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDownDates));
            QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
            //状态：允许下载的状态
            QFilter govStatusFilter = new QFilter(GOVSTATUS, "in", ALLOW_DOWN_STATUS);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "id", new QFilter[]{govStatusFilter, dateFilter});
            if (!CollectionUtils.isEmpty(collection)) {
                idList = (List<Long>) collection.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
            }
        }
        return idList;
    }
}

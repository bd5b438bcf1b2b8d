/*
 * Scheduled job that spreads download-application work across runs. It picks enabled rim_down_init
 * settings whose output_download contains ",1," or ",2,". For each taxpayer org on a chosen
 * setting, it asks a service built for that org's tax number to divide the setting. The id list is
 * shuffled once and parked in a cache between runs, so each run takes at most one page of settings
 * and the next run resumes with the rest. A cluster lock keeps concurrent runs out.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * @description:下载申请任务拆分
 */
public class SynchPermitTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SynchPermitTask.class);

    /**
     * Cache key holding the JSON list of setting ids not yet handled in the current round.
     */
    private static final String CACHE_KEY = "invoice_down_init_cache";
    /**
     * Config key for the page size, passed 100 as the default.
     */
    private static final String CONFIG_KEY = "inoutput_apply_size";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载许可任务执行开始... ");
        // The elapsed time is logged after the lock block, so it is logged even when the lock was
        // not taken.
        long start = System.currentTimeMillis();
        try (DLock lock = DLock.create("InvoiceDownApplyLockTask", "InvoiceDownApplyLockTask锁")) {
            if (lock.tryLock()) {
                List<Long> idList = getDownInitIds();
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(100, CONFIG_KEY);
                InputOutInvoiceApplyService applyService = null;
                DynamicObject[] downloadSetting = getDownInitgDynamicObject(idList, pageSize);
                if (!ObjectUtils.isEmpty(downloadSetting)) {
                    for (DynamicObject dynamicObject : downloadSetting) {
                        DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
                        if (!CollectionUtils.isEmpty(orgList)) {
                            // One list is created per setting and passed to divideObject for each
                            // of that setting's orgs.
                            List<Map<String, Date>> initDateList = Lists.newArrayList();
                            for (DynamicObject orgObj : orgList) {
                                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                                String taxNo = orgObj.getString("taxpayer_tax_no");
                                // A service is created for each org's tax number.
                                applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                                applyService.divideObject(dynamicObject, orgId, taxNo, initDateList);
                            }
                        }
                    }
                } else {
                    LOGGER.info("InvoiceDownApplyLockTask-Lock");
                }
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载许可任务执行结束,耗时：" + (end - start));
    }

    private DynamicObject[] getDownInitgDynamicObject(List<Long> idList, int pageSize) {
        DynamicObject[] downInitDynamicObjects = new DynamicObject[0];
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_init");
            // Worked paging with 250 ids and a page size of 100: the first run loads 100 and
            // caches 150, the second loads 100 and caches 50, and the third loads 50 and clears
            // the cache, so the fourth run queries the table afresh.
            if (idList.size() <= pageSize) {
                downInitDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
                CacheHelper.remove(CACHE_KEY);
            } else {
                List<Long> downIdList = idList.subList(0, pageSize);
                downInitDynamicObjects = BusinessDataServiceHelper.load(downIdList.toArray(), mainEntityType);
                idList.removeAll(downIdList);
                // The remaining ids are kept for 86400 seconds, one day.
                CacheHelper.put(CACHE_KEY, SerializationUtils.toJsonString(idList), 24 * 60 * 60);
            }
        }
        return downInitDynamicObjects;
    }

    private List<Long> getDownInitIds() {
        // A non-empty cache means a round is in progress, which is resumed instead of querying
        // again.
        String cache = CacheHelper.get(CACHE_KEY);
        List<Long> idList = Collections.emptyList();
        if (!StringUtils.isEmpty(cache)) {
            idList = SerializationUtils.fromJsonStringToList(cache, Long.class);
        } else {
            QFilter usestateFilter = new QFilter("usestate", "=", Boolean.TRUE);
            //查询所有业务的下载
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_init", "id,output_download", new QFilter[]{usestateFilter});
            if (!CollectionUtils.isEmpty(collection)) {
                // Because of the surrounding commas, ",1," matches a whole entry of a
                // comma-separated value, so a value such as "11" does not match it.
                idList = collection.parallelStream().filter(s -> StringUtils.isNotEmpty(s.getString("output_download")) && (s.getString("output_download").contains(",1,") || s.getString("output_download").contains(",2,"))).map(s -> s.getLong("id")).collect(Collectors.toList());
                // The order is randomized once per round, when the list is built.
                Collections.shuffle(idList);
            }
        }
        return idList;
    }
}

/*
 * Scheduled job that, under a cluster lock, fills the invoice_head_down_cache entry. The entry
 * holds a shuffled JSON list of the ids of enabled rim_down_init settings whose output_download
 * contains ",3,". Nothing happens while the entry already holds a value, so the list is rebuilt
 * only after the entry is removed or expires. This class only writes the entry.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * @description:缓存需获取发票头数据的下载设置
 */
public class TableHeadApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("获取发票头数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        try (DLock lock = DLock.create("TableHeadApplyLockTask", "TableHeadApplyLockTask锁")) {
            if (lock.tryLock()) {
                putCacheHeadDownload();
            } else {
                LOGGER.info("TableHeadApplyLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("获取发票头数据定时任务执行结束,耗时：" + (end - start));
    }

    private void putCacheHeadDownload() {
        String cache = CacheHelper.get("invoice_head_down_cache");
        // A missing or empty cache entry is the only case that triggers the query.
        if (StringUtils.isEmpty(cache)) {
            QFilter usestateFilter = new QFilter("usestate", "=", Boolean.TRUE);
            //查询所有业务的下载
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_init", "id,output_download", usestateFilter.toArray());
            if (!CollectionUtils.isEmpty(collection)) {
                List<Long> idList = collection.parallelStream().filter(s -> StringUtils.isNotEmpty(s.getString("output_download")) && s.getString("output_download").contains(",3,")).map(s -> s.getLong("id")).collect(Collectors.toList());
                // An empty result is not cached, so the next run queries again.
                if (!CollectionUtils.isEmpty(idList)) {
                    Collections.shuffle(idList);
                    // The entry lives 86400 seconds, one day, before a new list is built.
                    CacheHelper.put("invoice_head_down_cache", SerializationUtils.toJsonString(idList), 24 * 60 * 60);
                }
            }
        }
    }
}

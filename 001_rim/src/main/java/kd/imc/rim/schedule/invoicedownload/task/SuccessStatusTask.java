/*
 * Scheduled job that, under a cluster lock, recounts the successful accounts of each download log.
 * It loads up to 50000 logs with gov_status "2", "3" or "8". For each log it counts that batch's
 * rim_down_account rows by status and saves the log on its own, closing it when every account has
 * succeeded.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 统计成功的数量
 */
public class SuccessStatusTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SuccessStatusTask.class);

    private static final String[] STATUS = {"2", "3", "8"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("统计成功数量定时任务执行开始... ");
        try (DLock lock = DLock.create("SuccessStatusLockTask", "SuccessStatusLockTask")) {
            if (lock.tryLock()) {
                //取出所有需要处理的日志
                DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log", "batch_no,gov_status,success_num", new QFilter[]{new QFilter("gov_status", "in", STATUS)}, null, 50000);
                for (DynamicObject log : logs) {
                    // Counts the accounts of this batch whose status is "1" or "3".
                    int flag = 0;
                    String batchNo = log.getString("batch_no");
                    //取出台账数据
                    QFilter qFilterNo = new QFilter("batch_no", "=", batchNo);
                    DynamicObject[] account = BusinessDataServiceHelper.load("rim_down_account", "batch_no,status", new QFilter[]{qFilterNo});
                    for (DynamicObject dynamicObject : account) {
                        String status = dynamicObject.getString("status");
                        if ("1".equals(status) || "3".equals(status)) {
                            flag++;
                        }
                    }
                    //成功数量
                    log.set("success_num", flag);
                    // When every account matches, the log moves to gov_status "1"; a batch with no
                    // accounts also matches, since 0 equals 0. If 4 of 5 accounts match, only
                    // success_num is updated, to 4.
                    if (flag == account.length) {
                        log.set("gov_status", "1");
                    }
                    // Logs are saved one at a time, so each log costs one account query and one
                    // save.
                    SaveServiceHelper.save(new DynamicObject[]{log});
                }
            } else {
                LOGGER.info("SuccessStatusLockTask-Lock");
            }
        }
    }

}

/*
 * Scheduled job that polls for the results of asynchronous deduction selections. Under a
 * distributed lock it loads selection logs of type "2" whose handle status is still "3". It gets
 * the service for the configured dk type from the factory and passes each log to it, and that
 * service handles the result.
 */
package kd.imc.rim.schedule.deduction;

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
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;

/**
 * 异步勾选查询结果定时任务
 */
public class AsyncDeductSelectTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("异步勾选结果查询定时任务执行开始... ");
        // Try-with-resources closes the lock when the run ends.
        try (DLock lock = DLock.create("AsyncDeductSelectTask", "AsyncDeductSelectTask");) {
            // tryLock does not wait: if another node holds the lock, this run only logs and exits,
            // so two runs do not process the same logs at once.
            if (lock.tryLock()) {
                // 查询当前待勾选结果的勾选记录
                QFilter selectTypeFilter = new QFilter("select_type", "=", "2");
                QFilter handleStatusFilter = new QFilter("handle_status", "=", "3");
                // The logs are loaded as full entities with the listed fields rather than as flat
                // query rows.
                DynamicObject[] logs = BusinessDataServiceHelper.load("rim_select_log",
                        "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,update_time",
                        new QFilter[]{selectTypeFilter, handleStatusFilter});
                String dkType = DeductionConstant.getDkType();
                AsyncDeductSelectService deductSelectService = DeductServiceFactory.newInstanceForAsyncDeductSelect(dkType);
                // A null service means no implementation matches the dk type, and the pending logs
                // stay as they are until a later run.
                if (deductSelectService == null) {
                    LOGGER.info("税局接口配置错误");
                    return;
                }
                for (DynamicObject log : logs) {
                    deductSelectService.querySelectResult(log);
                }
            } else {
                LOGGER.info("AsyncDeductSelectTask-Lock");
            }
        }
    }
}

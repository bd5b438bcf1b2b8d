/*
 * Scheduled job that runs verification again for invoices in the unchecked list. It queries ids of
 * records whose check status is "3" or "2", whose delete flag is not "3" and whose check count is
 * below 4. It loads each record, runs UnCheckListCheckTask on the current thread, counts
 * successful results and passes every returned result to afterCheck. Failures are logged per
 * record, so one bad record does not stop the rest.
 */
package kd.imc.rim.schedule.invoicecheck;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.check.UnCheckListCheckTask;

public class InvoiceCheckJob extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(InvoiceCheckJob.class);

    /**
     * Holds the status values for the in filter and is built with an instance initializer block.
     */
    private final List<String> STATUS_LIST = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("3");
            add("2");
        }
    };

    /**
     * Returns null, so no message handler is supplied.
     */
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("发票查验定时任务执行开始... ");
        long start = System.currentTimeMillis();
        try {
            // 未查验发票查验
            uncheckedInvoiceCheck();
        } catch (Exception e) {
            // Any exception from the whole pass is logged and swallowed, so the elapsed time is
            // still logged.
            LOGGER.error("发票查验定时任务执行开始", e);
        }
        long end = System.currentTimeMillis();
        LOGGER.info("发票查验定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * 未查验发票查验
     */
    private void uncheckedInvoiceCheck() throws ExecutionException, InterruptedException {
        QFilter uncheckedFilter = new QFilter("check_status", "in", STATUS_LIST);
        QFilter deleteFilter = new QFilter("delete", "!=", "3");
        // Records with a check count of 0 to 3 pass this filter, and those with 4 or more are left
        // out.
        QFilter timesFilter = new QFilter("check_times", "<", 4);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice_uncheck", "id", new QFilter[]{uncheckedFilter, deleteFilter, timesFilter});
        int total = collection.size();
        int success = 0;
        for (DynamicObject obj : collection) {
            Object id = obj.get("id");
            // The outer catch covers a failed load and logs only the id. The inner catch covers a
            // failed check and logs the invoice code and number.
            try {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "rim_invoice_uncheck");
                LOGGER.info("发票查验：发票号码【" + dynamicObject.getString("invoice_code") + "-" + dynamicObject.getString("invoice_no") + "]");
                try {
                    // call runs directly instead of through an executor, so records are verified
                    // one after another.
                    UnCheckListCheckTask task = new UnCheckListCheckTask(RequestContext.get(), dynamicObject);
                    JSONObject result = task.call();
                    if (ResultContant.isSuccess(result)) {
                        success++;
                    }
                    // Runs for both success and failure results, but not when call throws.
                    afterCheck(dynamicObject, result);
                } catch (Exception e) {
                    LOGGER.error(dynamicObject.getString("invoice_code") + "-" + dynamicObject.getString("invoice_no") + "发票查验定时error", e);
                }
            } catch (Exception e) {
                LOGGER.info("查验失败id{}", id);
            }
        }
        LOGGER.info("发票查验定时任务执行共" + total + "条，查验成功" + success + "条...");
    }


    /**
     * Empty hook that subclasses can override to act on each record and its result.
     */
    protected void afterCheck(DynamicObject dynamicObject, JSONObject result) {

    }

}

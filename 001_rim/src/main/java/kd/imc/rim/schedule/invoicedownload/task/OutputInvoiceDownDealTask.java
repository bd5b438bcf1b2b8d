/*
 * Scheduled job that processes downloaded output invoice rows of rim_down_input whose sync_status
 * is 2 and inout is 2, with its own lock and pool. execute runs outputDeal once and then up to ten
 * more times, stopping when a round handles nothing. Each round takes a cluster lock, copies the
 * request context onto the current thread and fetches a page of primary keys. It then runs an
 * OutputInvoiceDealService per key on a shared ten-thread pool, waiting batch by batch.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;

/**
 * 处理销项发票详细数据
 **/
public class OutputInvoiceDownDealTask extends AbstractTask {
    /**
     * Serves as pool size, wait batch size and the loop bound in execute.
     */
    private final static int THREADPOOL_SIZE = 10;
    /**
     * Static pool shared by all executions of this task, a separate object from the input job's
     * pool.
     */
    private static ThreadPool outputThreadPool = ThreadPools.newFixedThreadPool("OutputInvoiceDownDealTask_output", THREADPOOL_SIZE);
    private static final Log LOGGER = LogFactory.getLog(OutputInvoiceDownDealTask.class);
    private static final String CONFIG_KEY = "deal_output_invoice_size";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("OutputInvoiceDownDealTask开始... ");
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(300, CONFIG_KEY);
        // The result of this first call is not checked, so an execution makes up to 11 rounds;
        // with a page size of 300 that is at most 3300 rows.
        outputDeal(requestContext, pageSize);
        for (int i = 0; i < THREADPOOL_SIZE; i++) {
            int count = outputDeal(requestContext, pageSize);
            if (count < 1) {
                break;
            }
        }
        LOGGER.info("OutputInvoiceDownDealTask结束... ");
    }

    private int outputDeal(RequestContext requestContext, int pageSize) {
        // The lock name differs from the input job's, so input and output processing can hold
        // their locks at the same time.
        try (DLock lock = DLock.create("rim.outputDeal", "销项数据处理")) {
            if (lock.tryLock()) {
                long start = System.currentTimeMillis();
                // Sets the scheduler's context on the current thread, so RequestContext.get()
                // below hands it to each task.
                RequestContext.copyAndSet(requestContext);
                QFilter filter = new QFilter("sync_status", "=", "2");
                QFilter outFilter = new QFilter("inout", "=", "2");
                List<Object> outputList = QueryServiceHelper.queryPrimaryKeys(
                        "rim_down_input", new QFilter[]{filter, outFilter}, null, pageSize);
                // count comes from the query result and is also the return value; 0 ends the loop
                // in execute.
                int count = CollectionUtils.isEmpty(outputList) ? 0 : outputList.size();
                List<Future<Boolean>> futureList = new ArrayList<>(8);
                int index = 0;
                for (Object obj : outputList) {
                    OutputInvoiceDealService task = new OutputInvoiceDealService(RequestContext.get(), obj);
                    futureList.add(outputThreadPool.submit(task));
                    index += 1;
                    // Example: 25 keys wait after the 10th and 20th submissions, then the block
                    // below waits for the last 5.
                    if (!futureList.isEmpty() && index % THREADPOOL_SIZE == 0) { // 分批轮询处理任务 10个为一批
                        for (Future<Boolean> future : futureList) {
                            try {
                                // Task exceptions are dropped here, so a failing row neither
                                // lowers count nor stops the round.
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
                LOGGER.info("处理{}张销项发票,耗时:{}", count, (System.currentTimeMillis() - start));
                return count;
            }
        } catch (Exception e) {
            // Errors are logged and the round reports 0, which stops further rounds in execute.
            LOGGER.error("处理销项发票错误", e);
        }
        return 0;
    }
}

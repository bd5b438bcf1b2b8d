/*
 * Scheduled job that processes downloaded input invoice rows of rim_down_input whose sync_status
 * is 2 and inout is 1. execute calls inputDeal up to ten times in a row and stops early when a
 * round handles nothing. Each round holds a cluster lock, fetches up to one page of primary keys
 * and runs an InputInvoiceDealService per key on a shared ten-thread pool, waiting batch by batch.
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
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;

/**
 * 处理进项发票详细数据
 **/
public class InputInvoiceDownDealTask extends AbstractTask {
    /**
     * Serves as pool size, wait batch size and the maximum number of rounds per execution.
     */
    private final static int THREADPOOL_SIZE = 10;
    /**
     * Static, so every execution of this task shares the same ten threads.
     */
    private static ThreadPool inputThreadPool = ThreadPools.newFixedThreadPool("InputInvoiceDownDealTask_input", THREADPOOL_SIZE);
    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDownDealTask.class);
    private static final String CONFIG_KEY = "deal_input_invoice_size";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("InputInvoiceDownDealTask开始... ");
        // With a page size of 300, one execution handles at most 10 × 300 = 3000 rows.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(300, CONFIG_KEY);
        for (int i = 0; i < THREADPOOL_SIZE; i++) {
            int count = inputDeal(requestContext, pageSize);
            // A round returns 0 when no rows match, when another node holds the lock, or when an
            // exception was logged, and any of these ends the execution.
            if (count < 1) {
                break;
            }
        }
        LOGGER.info("InputInvoiceDownDealTask结束... ");
    }

    public int inputDeal(RequestContext requestContext, int pageSize) {
        // The lock is taken per round, so another node can take it between rounds.
        try (DLock lock = DLock.create("rim.inputDeal", "进项数据处理")) {
            if (lock.tryLock()) {
                long start = System.currentTimeMillis();
                QFilter filter = new QFilter("sync_status", "=", "2");
                QFilter infilter = new QFilter("inout", "=", "1");
                // Each round re-runs the same query, so rows still at sync_status 2 after a round
                // are fetched again.
                List<Object> inputList = QueryServiceHelper.queryPrimaryKeys(
                        "rim_down_input", new QFilter[]{filter, infilter}, null, pageSize);
                List<Future<Boolean>> futureList = new ArrayList<>(8);
                int index = 0;
                for (Object obj : inputList) {
                    // Each task receives the current thread's RequestContext, not the
                    // requestContext parameter.
                    InputInvoiceDealService task = new InputInvoiceDealService(RequestContext.get(), obj);
                    futureList.add(inputThreadPool.submit(task));
                    index += 1;
                    // 300 keys give 30 batches of ten, each waited on before the next is
                    // submitted; task exceptions are ignored.
                    if (!futureList.isEmpty() && index % THREADPOOL_SIZE == 0) { // 分批轮询处理任务 10个为一批
                        for (Future<Boolean> future : futureList) {
                            try {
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
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
                LOGGER.info("处理{}张进项发票,耗时:{}", CollectionUtils.isEmpty(inputList) ? 0 : inputList.size(), (System.currentTimeMillis() - start));
                return inputList.size();
            }
        } catch (Exception e) {
            LOGGER.error("处理进项发票错误", e);
        }
        return 0;
    }

}

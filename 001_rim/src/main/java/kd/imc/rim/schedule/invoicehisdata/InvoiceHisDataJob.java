/*
 * Scheduled job that, under a distributed lock and only when needSync() holds, starts a sync of
 * today's invoice history for each distinct client returned by queryClients(). Clients missing an
 * id or secret are skipped. A client id and secret pair already seen in this run is not synced
 * again.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.schedule.invoicecheck.InvoiceCheckJob;

/**
 * 下载历史发票定时任务
 *
 */
public class InvoiceHisDataJob extends AbstractTask {

	/**
	 * The logger is created for InvoiceCheckJob, so these entries appear under that class name.
	 */
	private static final Log LOGGER = LogFactory.getLog(InvoiceCheckJob.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("下载发票历史数据定时任务执行开始... ");
		long start = System.currentTimeMillis();

		DLock lock = DLock.create("InvoiceHisDataJob", "下载历史发票定时任务锁");
		if (lock.tryLock()) {
			try {
				// 查询自己是否需要拉取
				if (InvoiceHisDataSyncService.needSync()) {
					List<Map<String, Object>> clientList = InvoiceHisDataSyncService.queryClients();
					Set<String> set = new HashSet<>(8);
					// Today's formatted date is passed as the data date, with a null record id, a
					// null end date and sync type "2".
					String dataDate = DateUtils.format(new Date());
					for (Map<String, Object> obj : clientList) {
						String clientId = (String) obj.get("clientid");
						String clientSecret = (String) obj.get("client_secret");
						if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret)) {
							continue;
						}
						if (set.add(clientId + clientSecret)) {
							// The org is parsed from its string form. A non-numeric value throws,
							// and the finally block still releases the lock.
							Long orgId = Long.valueOf(String.valueOf(obj.get("org")));
							InvoiceHisDataSyncService.sync(null, orgId, clientId, dataDate, null, "2");
						}
					}
				}
			} finally {
				lock.unlock();
			}

			long end = System.currentTimeMillis();
			// Elapsed milliseconds are logged only when this node took the lock.
			LOGGER.info("下载发票历史数据定时任务执行结束,耗时：" + (end - start));
		} else {
			LOGGER.info("下载发票历史数据定时任务执行unlock结束 ");
		}
	}

}

/*
 * Retry job for "rim_his_sync_log" records with appid "rim". When needSync() holds and the lock is
 * free, it first moves past-dated status "0" records to status "2". Once a day after 03:00 it also
 * recreates yesterday's records per client. It then reruns sync for status "2" records dated
 * before today that are within the deal_times limit, and once per cache window it deletes old
 * records. FileGenerateService.startDownAwsFile() runs at the end of every call, whether or not
 * sync was needed or the lock was taken.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.file.FileGenerateService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 下载历史发票重试任务
 *
 */
public class InvoiceHisDataFailJob extends AbstractTask {

	private static final Log logger = LogFactory.getLog(InvoiceHisDataFailJob.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		if (InvoiceHisDataSyncService.needSync()) {// 查询自己是否需要拉取
			// Unlike the other jobs, the lock is released explicitly in the finally block below.
			DLock lock = DLock.create("InvoiceHisDataFailJob", "下载历史发票定时任务锁");
			if (lock.tryLock()) {
				try {
					// This must run before the query below, so records it resets or creates as
					// status "2" are retried in this same run.
					updateWaiting();
					// Midnight today. Record dates are compared to this value.
					Date date = DateUtils.trunc(new Date());

					QFilter filter = new QFilter("status", "=", "2");
					QFilter appFilter = new QFilter("appid", "=", "rim");
					QFilter timeFilter = new QFilter("deal_times", "<=", getMaxDealTimes());
					// At most 1000 ids are taken per run. Any others wait for later runs.
					List<Object> collection = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log",
							new QFilter[] { filter, timeFilter, appFilter }, "id", 1000);
					if (!CollectionUtils.isEmpty(collection)) {
						logger.info("InvoiceHisDataFailJob需要重新处理{}", collection.size());
						MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_his_sync_log");
						DynamicObject[] logList = BusinessDataServiceHelper.load(collection.toArray(), mainEntityType);

						for (DynamicObject logObj : logList) {
							String dataDateString = logObj.getString("data_date");
							if (!StringUtils.isEmpty(dataDateString)) {
								Date dataDate = DateUtils.stringToDate(dataDateString);
								// Only records dated strictly before today are resynced, using the
								// same date as start and end with sync type "2". Records dated
								// today are skipped.
								if (dataDate.compareTo(date) < 0) {
									// 当天的结束时间都小于当前时间，说明已经过去了
									InvoiceHisDataSyncService.sync(logObj.getLong("id"),
											DynamicObjectUtil.getDynamicObjectLongValue(logObj.get("org")),
											logObj.getString("clientid"), dataDateString, dataDateString, "2");
								}
							}

						}
					}

					// 每天一次

					String flag = CacheHelper.get("InvoiceHisDataFailJob-clear");
					// The flag lives 85800 seconds (23h50m), so the delete runs at most about once
					// a day. It runs again whenever the key has expired or is missing.
					if (flag == null) {
						clear();
						CacheHelper.put("InvoiceHisDataFailJob-clear", "1", 85800);
					}
				} finally {
					lock.unlock();
				}

			}
		} else {
			logger.info("下载发票历史数据定时任务执行unlock结束 ");
		}

		FileGenerateService.startDownAwsFile();
	}

	/**
	 * 清理历史记录
	 */
	private void clear() {
		// Status "1" records are deleted five days after end_time, and status "0" records after
		// twenty days.
		QFilter filter = new QFilter("status", "=", "1");
		QFilter dateFilter = new QFilter("end_time", "<", DateUtils.addDay(new Date(), -5));

		DeleteServiceHelper.delete("rim_his_sync_log", new QFilter[] { filter, dateFilter });
		filter = new QFilter("status", "=", "0");
		dateFilter = new QFilter("end_time", "<", DateUtils.addDay(new Date(), -20));
		DeleteServiceHelper.delete("rim_his_sync_log", new QFilter[] { filter, dateFilter });
	}

	/**
	 * 更新历史没拉取的数据
	 */
	private void updateWaiting() {
		QFilter filter = new QFilter("status", "=", "0");
		QFilter yesFilter = null;
		QFilter appFilter = new QFilter("appid", "=", "rim");
		QFilter timeFilter = new QFilter("deal_times", "<=", getMaxDealTimes());
		List<Object> collection = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log",
				new QFilter[] { filter, yesFilter, timeFilter, appFilter }, "id", 1000);
		Date currentDate = DateUtils.trunc(new Date());

		if (!CollectionUtils.isEmpty(collection)) {
			logger.info("InvoiceHisDataFailJob需要重新处理{}", collection.size());
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_his_sync_log");
			DynamicObject[] logList = BusinessDataServiceHelper.load(collection.toArray(), mainEntityType);
			List<DynamicObject> updateList = new ArrayList<>(logList.length);
			for (DynamicObject logObj : logList) {
				String dataDateString = logObj.getString("data_date");
				if (!StringUtils.isEmpty(dataDateString)) {
					Date dataDate = DateUtils.stringToDate(dataDateString);
					// Past-dated waiting records are reset: status "2", start and end times
					// cleared, page 0, empty message. This puts them in execute's retry query.
					if (dataDate.compareTo(currentDate) < 0) {
						// 当天的结束时间都小于当前时间，说明已经过去了
						logObj.set("status", "2");
						logObj.set("start_time", null);
						logObj.set("end_time", null);
						logObj.set("page_no", 0);
						logObj.set("msg", "");
						updateList.add(logObj);
					}
				}
			}
			if (!updateList.isEmpty()) {
				SaveServiceHelper.save(updateList.toArray(new DynamicObject[] {}));
			}
		}

		Date lastDate = DateUtils.addDay(new Date(), -1);
		String lastDateStr = DateUtils.format(lastDate);
		// 03:00 today. The daily rebuild of yesterday's records waits until this time has passed.
		Date current3Hour = DateUtils.addHour(currentDate, 3);
		// The key includes yesterday's date, so the rebuild happens once per calendar day.
		// Example: at 02:30 nothing happens, and at 03:10 it runs and sets the key for 86400
		// seconds.
		String key = "InvoiceHisDataFailJob-updateYesDate" + lastDateStr;
		String flag = CacheHelper.get(key);
		if (current3Hour.compareTo(new Date()) < 0 && flag == null) {
			List<Map<String, Object>> clientList = InvoiceHisDataSyncService.queryClients();
			if (!CollectionUtils.isEmpty(clientList)) {
				logger.info("InvoiceHisDataFailJob重新处理前一天的数据{}", clientList.size());
				Set<String> set = new HashSet<>(8);
				// 已过凌晨3点，可以重新同步昨天的数据。
				QFilter dateFilter = new QFilter("data_date", "=", lastDateStr);
				// Existing records for yesterday's date are deleted before fresh ones are created.
				DeleteServiceHelper.delete("rim_his_sync_log", new QFilter[] { yesFilter, dateFilter, appFilter });

				List<DynamicObject> saveList = new ArrayList<>(clientList.size());
				for (Map<String, Object> obj : clientList) {
					String clientId = (String) obj.get("clientid");
					String clientSecret = (String) obj.get("client_secret");
					if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret)) {
						continue;
					}
					// Clients are deduplicated by the concatenation of id and secret, so only the
					// first org seen for a pair gets a record.
					if (set.add(clientId + clientSecret)) {
						// 新建前一天的同步记录
						Long orgId = Long.valueOf(String.valueOf(obj.get("org")));
						DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_log");
						log.set("deal_times", 0);
						log.set("start_time", new Date());
						log.set("org", orgId);
						log.set("success", 0);
						log.set("page_no", 0);
						log.set("tax_no", obj.get("tax_no"));
						log.set("company_name", obj.get("company_name"));
						log.set("clientid", clientId);
						log.set("data_date", lastDateStr);
						log.set("sync_type", "2");
						log.set("appid", "rim");
						log.set("data_date_start", DateUtils.trunc(lastDate));
						// The record covers all of yesterday, from 00:00:00 to 23:59:59. Status
						// "2" and deal_times 0 make it eligible for the retry query in execute.
						log.set("data_date_end", DateUtils.stringToDate(lastDateStr + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
						log.set("status", "2");
						saveList.add(log);
					}
				}

				if (!saveList.isEmpty()) {
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[] {}));
				}
			}

			// The flag is set even when no clients were returned, so the rebuild is not attempted
			// again for that date.
			CacheHelper.put(key, "1", 86400);
		}
	}

	private int getMaxDealTimes() {
		// "his_dealtimes" sets the retry ceiling used in both queries. Any value below 1 falls
		// back to 4.
		int dealTimes = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("his_dealtimes")).intValue();
		if (dealTimes < 1) {
			return 4;
		}

		return dealTimes;
	}

}

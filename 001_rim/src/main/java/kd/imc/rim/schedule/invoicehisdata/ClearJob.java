/*
 * Scheduled cleanup that, under a distributed lock, deletes recognition results older than a
 * configured number of hours and then asks the download center service to clear its expired data.
 * Each step catches and logs its own exception. A failure in the first step does not stop the
 * second, and neither failure is rethrown to the scheduler.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

/**
 * 清除临时表和缓存
 *
 */
public class ClearJob extends AbstractTask {
	
	private static Log logger = LogFactory.getLog(ClearJob.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("ClearJob");
		
		// If another node holds the lock, this run does nothing beyond the log line above.
		try (DLock lock = DLock.create("rim-ClearJob")) {
			if (lock.tryLock()) {
				clearRecogTemp();
				clearDownloadFile();
			}
		}
	}
	
	/**
	 * 清除识别结果临时表
	 */
	private void clearRecogTemp() {
		try {
			Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
			String cachhour = configMap.get("cache_hour");
			// The default is 24 hours when "cache_hour" is empty. A negative value becomes 0, so
			// every result created before now is deleted.
			int cacheHour = 24;
			if (!StringUtils.isEmpty(cachhour)) {
				cacheHour =BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
				if (cacheHour < 0) {
					cacheHour = 0;
				}
			}
			logger.info("清除识别临时表:{}小时", cacheHour);
			Calendar cd = Calendar.getInstance();
			cd.setTime(new Date());
			// Example: with cache_hour 6 and a run at 14:00, rows whose create_time is before
			// 08:00 the same day are deleted.
			cd.add(Calendar.HOUR, 0 - cacheHour);
			QFilter filter3 = new QFilter("create_time", "<", cd.getTime());
			//清除数据库中创建时间超过缓存小时数的识别结果
			DeleteServiceHelper.delete("rim_recognition_result", new QFilter[] {filter3});
		} catch (Exception e) {
			logger.info("清除识别临时表失败" + e.getMessage());
		}
	}
	

	
	/**
	 * 清除下载过期数据
	 */
	private void clearDownloadFile() {
		//清除下载列表
		try {
			logger.info("清除下载中心过期数据");
			// The download center's own clear does the work. Its errors are caught below, and the
			// logged message names the recognition table.
			new DownLoadService().clear();
		} catch (Exception e) {
			logger.info("清除识别临时表失败" + e.getMessage());
		}
	}


}

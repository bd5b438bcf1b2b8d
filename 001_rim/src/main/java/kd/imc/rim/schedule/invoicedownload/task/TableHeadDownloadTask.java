/*
 * Scheduled task that takes a cached JSON list of "rim_down_init" ids in batches and passes each
 * loaded record's org and tax-number pairs to download services, first with type "head" and then
 * with "taxperiod". The id list lives under the cache key "invoice_head_down_cache". Each run
 * reads it, loads at most pageSize records, then writes the remaining ids back, or removes the key
 * when one batch takes them all. A distributed lock wraps this read, load and rewrite so two nodes
 * do not take the same batch. When the lock is held elsewhere, the run only logs.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Collections;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 下载发票表头定时任务
 * 
 *
 */
public class TableHeadDownloadTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(TableHeadDownloadTask.class);
	/**
	 * Configuration key for the batch size read in execute.
	 */
	private static final String CONFIG_KEY = "head_down_size";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("下载发票头数据定时任务执行开始... ");
		// 获取数据大小
		// 从缓存取待下载的初始标识ID,按分批大小加载初始标识数据对象
		long start = System.currentTimeMillis();
		// The batch size is read under head_down_size, with 100 passed along with the key.
		int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(100, CONFIG_KEY);
		// The lock is taken only inside this try-with-resources block and closes at its end.
		try (DLock lock = DLock.create("TableHeadDownloadLockTask", "TableHeadDownloadLockTask锁")) {
			if (lock.tryLock()) {
				List<Long> idList = getDownHeadInitIds();
				DynamicObject[] dynamicObjects;
				// For example, with 250 cached ids and pageSize 100, this loads the first 100 and
				// leaves 150 in the cache for later runs.
				dynamicObjects = getDownInitDynamicObject(idList, pageSize);
				// 判断初始化是否为空,为空则不再处理
				if (ObjectUtils.isEmpty(dynamicObjects)) {
					LOGGER.info("没有可下载的表头税号,等待下一次下载");
					return;
				}
				// 根据初始化配置处理,转交接口服务下载
				downInvoice(dynamicObjects, "head", requestContext);
				
				// A second pass over the same records with type "taxperiod". It starts only after
				// every "head" download in this thread has returned.
				downInvoice(dynamicObjects, "taxperiod", requestContext);
				
				
				
			} else {
				LOGGER.info("TableHeadDownloadLockTask-Lock");
			}
		}
		long end = System.currentTimeMillis();
		LOGGER.info("下载发票头数据定时任务执行结束,耗时：" + (end - start));
	}

	/**
	 * 查询初始标识对象
	 * 
	 * @param idList   初始查询ID列表
	 * @param pageSize 数据处理大小
	 * @return 数据库组织税号下载标识
	 */
	private DynamicObject[] getDownInitDynamicObject(List<Long> idList, int pageSize) {
		// 缓存多个税号,处理分页数据
		DynamicObject[] downInitDynamicObjects = new DynamicObject[0];
		// A null or empty list leaves the empty array, so nothing is loaded and the cache is left
		// as it is.
		if (!CollectionUtils.isEmpty(idList)) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_init");
			// 如果集合小于最大数，可直接下载
			if (idList.size() <= pageSize) {
				// The whole list fits in one batch, so no ids remain and the cache key is removed.
				downInitDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
				// 清理表头缓存对象
				CacheHelper.remove("invoice_head_down_cache");
			} else {
				// Only the first pageSize ids are loaded. The loaded ids are then taken out of the
				// list, and the rest are written back with an 86400-second (one day) lifetime for
				// the next run.
				List<Long> downIdList = idList.subList(0, pageSize);
				downInitDynamicObjects = BusinessDataServiceHelper.load(downIdList.toArray(), mainEntityType);
				idList.removeAll(downIdList);
				// 放回缓存,等待其他数据下载
				CacheHelper.put("invoice_head_down_cache", SerializationUtils.toJsonString(idList),
						86400);
			}
		}
		return downInitDynamicObjects;
	}

	/**
	 * 从缓存读取待下载的初始标识ID列表
	 * 
	 * @return 缓存中的ID列表,缓存为空时返回空列表
	 */
	private List<Long> getDownHeadInitIds() {
		String cache = CacheHelper.get("invoice_head_down_cache");
		List<Long> idList = Collections.emptyList();
		// With no cached text, the empty list returned here never reaches the removal code,
		// because getDownInitDynamicObject stops on empty input.
		if (!StringUtils.isEmpty(cache)) {
			idList = SerializationUtils.fromJsonStringToList(cache, Long.class);
		}
		return idList;
	}

	/**
	 * 按下载类型为各组织税号下载发票数据
	 * 
	 * @param dynamicObjects 下载发票对象
	 * @param downType       下载类型
	 * @param requestContext 下载上下文
	 */
	private void downInvoice(DynamicObject[] dynamicObjects, String downType, RequestContext requestContext) {
		InvoiceDownService downService = null;
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
			// Records with no "userorg" entries produce no downloads.
			if (CollectionUtils.isEmpty(orgList)) {
				continue;
			}
			for (DynamicObject orgObj : orgList) {
				Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
				String taxNo = orgObj.getString("taxpayer_tax_no");

				// The factory chooses a service from the download type and tax number. A null
				// result means nothing is downloaded for that org, and the loop moves to the next
				// one.
				downService = InvoiceDownServiceFactory.newInstanceForDown(downType, taxNo);
				if (downService == null) {
					continue;
				}
		
				downService.invoiceDown(dynamicObject, requestContext, orgId, taxNo);
			}
		}
	
	}

}

/*
 * Runs one uploaded file through invoice recognition on a worker thread and records its progress
 * in a shared cache keyed by page id. The constructor marks the url as waiting before call() runs.
 * call() then tries voucher parsing for zip or ofd files, and otherwise falls back to Excel import
 * or general recognition, then stores the outcome. Status and failure causes live in two cache
 * maps per page, each changed under a distributed lock. Pollers read them through the static query
 * methods.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.lang3.tuple.Pair;

public class RecognitionCheckTask implements Callable<JSONObject> {

	private static Log logger = LogFactory.getLog(RecognitionCheckTask.class);

	/**
	 * Timeout passed to every CacheHelper.put in this class: status, cause, result, refresh,
	 * failResult and duplicate-flag entries all use it.
	 */
	private  static int cache_time_out = 1800;

	private JSONObject businessParam;

	private Map<String, Object> customParam;

	private String url;

	private String fileName;

	private String pageId;

	private String source;

	private RequestContext ctx;

	/**
	 * Status values stored per url in the page's status map; queryCacheFile returns them as that
	 * map's values.
	 */
	public static final String waiting = "waiting";
	public static final String success = "success";
	public static final String fail = "fail";

	public RecognitionCheckTask(RequestContext ctx, String source, String pageId, JSONObject businessParam,
								Map<String,Object> customParam, String url, String fileName) {
		// Runs before the fields are assigned, so it uses the arguments directly; the url shows as
		// waiting from construction until call() records an outcome.
		saveCacheFile(pageId,url,RecognitionCheckTask.waiting);
		this.ctx = ctx;
		this.pageId = pageId;
		this.businessParam = businessParam;
		this.url = url;
		this.source = source;
		this.fileName = fileName;
		this.customParam = customParam;
	}

	@Override
	public JSONObject call() throws Exception {
		logger.info("begin RecognitionCheckTask :{},{}",url,fileName);
		try {
			// Copies the submitting thread's request context onto this worker thread, so
			// RequestContext.get() and the services below see that context.
			RequestContext.copyAndSet(ctx);
			// An empty url returns null without touching the cache, so the waiting entry written
			// by the constructor is left as it is.
			if (StringUtils.isEmpty(url)) {
				return null;
			}
			// 默认返回xbrl文件识别结果
			JSONObject invoiceResult = new JSONObject();
			// Any non-null customParam replaces the context org id, even when its orgId entry is
			// absent and yields null.
			Object orgId = RequestContext.get().getOrgId();
			if (customParam != null) {
				orgId = customParam.get("orgId");
			}

			boolean isNeedDeal = FileUtils.checkFileType(fileName, "zip", "ofd");
			if (isNeedDeal) {

				invoiceResult = ElectAccVoucherService.dealVoucher(url, fileName, orgId, businessParam);
			}
			String xbrlErrCode = invoiceResult.getString("errcode");
			// True when the voucher step left no errcode or a code other than 0000. For files that
			// are neither zip nor ofd, invoiceResult is still empty, so this is always true and
			// recognition follows. A zip whose voucher parse failed skips the fallback, and its
			// failed result goes straight to the status check.
			boolean dealResult = StringUtils.isEmpty(xbrlErrCode) || !xbrlErrCode.equals("0000");
			boolean isZip = FileUtils.checkFileType(fileName, "zip");
			// 解析失败,并且不是xml压缩文件上传,走文件识别上传
			if (dealResult && !isZip) {
				if (FileUtils.isExcel(fileName)) {
					invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(url, fileName,
							null, businessParam);
				} else {
					invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName,
							null, businessParam);
				}
			}
			logger.info("发票助手本地上传最终数据返回：" + invoiceResult);
			if (ResultContant.isSuccess(invoiceResult)) {
				JSONArray invoiceArray = invoiceResult.getJSONArray("data");
				JSONArray failInvoiceArray = invoiceResult.getJSONArray("failData");
				JSONArray attachArray = invoiceResult.getJSONArray("attach");
				// Failed items are cached under pageId + failResult even when the overall result
				// counts as success.
				if (!CollectionUtils.isEmpty(failInvoiceArray)) {
					CacheHelper.put(pageId + "failResult",failInvoiceArray.toJSONString(), cache_time_out);
				}
				// A successful result with neither data nor attach is still recorded as fail, but
				// no cause entry is written.
				if (invoiceArray == null && attachArray == null) {
					saveCacheFile(pageId,url,RecognitionCheckTask.fail);

				} else {
					CacheHelper.put(pageId + "refresh", "1",cache_time_out);

					// Any source other than fpzs stores invoiceArray under the MD5 hex of the url
					// via saveCacheFileResult; a null invoiceArray removes that entry instead.
					if ("fpzs".equals(source)) {
						// 调用发票助手保存识别结果方法
						Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(pageId,customParam, invoiceArray, attachArray);
						if(cachePair.getRight()){
							CacheHelper.put(pageId + "scannerProcessRepeat",cachePair.getRight()+"", cache_time_out);
						}
					} else {
						//缓存制证页面识别结果
						saveCacheFileResult(url,invoiceArray);
					}
					//成功后更新缓存状态
					saveCacheFile(pageId,url,RecognitionCheckTask.success);

				}
			} else {
				// Status is set to fail first, then the result's description is stored as this
				// url's cause.
				saveCacheFile(pageId,url,RecognitionCheckTask.fail);
				saveCacheCause(pageId,url,RecognitionCheckTask.fail, invoiceResult.getString("description"));

			}

			return invoiceResult;
		}catch (Throwable t) {
			// Any Throwable is caught here, errors included: the file is marked fail with a fixed
			// cause, and the method returns an empty object instead of rethrowing.
			logger.info("RecognitionCheckTask throwable:{}", t);
			//异常时更新完成状态
			saveCacheFile(pageId,url,RecognitionCheckTask.fail);
			saveCacheCause(pageId,url,RecognitionCheckTask.fail, "程序错误");
		}
		// Reached only after a caught Throwable, since every path in the try returns.
		return new JSONObject();
	}

	/**
	 * @return the businessParam
	 */
	public JSONObject getBusinessParam() {
		return businessParam;
	}

	/**
	 * @param businessParam
	 *            the businessParam to set
	 */
	public void setBusinessParam(JSONObject businessParam) {
		this.businessParam = businessParam;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public static void saveCacheFileResult(String url, JSONArray result) {
		if (result != null) {
			CacheHelper.put(MD5.md5Hex(url),result.toJSONString(), cache_time_out);
		} else {
			CacheHelper.remove(MD5.md5Hex(url));
		}
	}

	/**
	 * Returns an empty array, not null, when no entry is found for the url.
	 */
	public static JSONArray queryCacheFileResult(String url) {
		String result = CacheHelper.get(MD5.md5Hex(url));
		if (result != null) {
			return JSONArray.parseArray(result);
		} else {
			return new JSONArray();
		}
	}

	/**
	 * Sets this url's status in the page's status map; operate is the status value itself.
	 */
	public static void saveCacheFile(String pageId,String url,String operate) {
		cacheFile(pageId,url,operate);
	}

	public static void saveCacheCause(String pageId,String url,String operate,String cause) {
		cacheCause(pageId,url,operate,cause);
	}

	/**
	 * Returns the whole url-to-status map for the page, or an empty object if nothing is cached.
	 * Returns null when pageId is empty or the lock cannot be taken.
	 */
	public static JSONObject queryCacheFile(String pageId) {
		return cacheFile(pageId,null,"query");
	}

	public static JSONObject queryCacheCause(String pageId) {
		return cacheCause(pageId,null,"query",null);
	}

	/**
	 * Removes only the status map; cause entries, failResult and per-url results stay.
	 */
	public static void clearCacheFile(String pageId) {
		cacheFile(pageId,null,"remove");
	}

	/**
	 * Read-modify-write of the page's url-to-cause map under a distributed lock, so tasks of the
	 * same page cannot overwrite each other's entries. A write happens only when url, operate and
	 * cause are all non-empty.
	 */
	private static JSONObject cacheCause(String pageId,String url,String operate,String cause) {
		logger.info(pageId + url + operate + cause);

		if (StringUtils.isEmpty(pageId)) {
			return null;
		}
		String cacheKey = "scaner_cause_" + pageId;
		try (DLock lock = DLock.create("lock_" + cacheKey, "刷新卡片锁")) {
			boolean result = false;
			int times = 0;
			// Makes up to 10 tryLock attempts with an argument of 100 each. If none succeeds,
			// nothing is read or written and the method returns null.
			while (!result && times < 10) {// 尝试获取索取 10次
				result = lock.tryLock(100);
				times++;
			}
			if (result) {
				try {
					if ("remove".equals(operate)) {
						CacheHelper.remove(cacheKey);
						return null;
					} else {
						String cache = CacheHelper.get(cacheKey);
						JSONObject obj = null;
						if (StringUtils.isEmpty(cache)) {
							obj = new JSONObject();
						} else {
							obj = JSON.parseObject(cache);
						}
						if ("query".equals(operate)) {
							return obj;
						}
						if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate)
								&& StringUtils.isNotEmpty(cause)) {
							obj.put(url, cause);
							CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
						}
						return obj;
					}
				} finally {
					// Unlocks only after a successful tryLock; try-with-resources closes the DLock
					// on every path.
					lock.unlock();
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same lock-and-merge scheme as cacheCause over the scaner_ key, but here operate is
	 * both the command (query, remove) and the status value written. Example: (p, u1, waiting)
	 * then (p, u2, success) leaves {u1: waiting, u2: success}, and a later (p, u1, fail) replaces
	 * u1's value.
	 */
	private static JSONObject cacheFile(String pageId,String url,String operate) {
		logger.info(pageId + url + operate);
		if (StringUtils.isEmpty(pageId)) {
			return null;
		}
		String cacheKey = "scaner_" + pageId;
		try (DLock lock = DLock.create("lock_" + cacheKey, "刷新卡片锁")) {
			boolean result = false;
			int times = 0;
			while (!result && times < 10) {// 尝试获取索取 10次
				result = lock.tryLock(100);
				times++;
			}
			if (result) {
				try {
					if("remove".equals(operate)) {
						CacheHelper.remove(cacheKey);
						return null;
					}else {
						String cache = CacheHelper.get(cacheKey);
						JSONObject obj = null;
						if (StringUtils.isEmpty(cache)) {
							obj = new JSONObject();
						} else {
							obj = JSON.parseObject(cache);
						}
						if("query".equals(operate)) {
							return obj;
						}
						if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate)) {
							obj.put(url, operate);
							CacheHelper.put(cacheKey,obj.toJSONString(), cache_time_out);
						}
						return obj;
					}
				} finally {
					lock.unlock();
				}
			}
		}
		return null;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public void setCustomParam(Map<String, Object> customParam) {
		this.customParam = customParam;
	}
}

/*
 * Sends deduction-platform requests for one organisation through AwsFpyService: tax period lookup,
 * invoice download, invoice selection, and generating, querying, cancelling and confirming the
 * statistic table. Most methods follow the same sequence. They reject a blank tax number, then
 * write a request id and the unit-test flag into the caller's JSON. They read a retry count and
 * sleep time from config and call RimRetryPostUtil.retryPost with the shared error-code list. A
 * null reply becomes an errcode 0202 object. The history statistics lookup reuses the invoice
 * download path with a body it builds itself.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimRetryPostUtil;

/**
 * <p>
 * 抵扣平台接口处理类
 * </p>
 */
public class HolytaxDeductService extends DeductService {

	private static Log LOGGER = LogFactory.getLog(HolytaxDeductService.class);

	/**
	 * These error codes are always placed in COLLECT_ERRCODE first, before any configured codes.
	 */
	private static final String[] DEFAULT_COLLECT_ERRCODE = { "0200", "1132", "1022", "1021", "0301" };

	/**
	 * Shared by every instance and every call as the error-code list handed to retryPost. It is
	 * filled once in the static block below and is not changed anywhere else in this class.
	 */
	private static final List<String> COLLECT_ERRCODE = new ArrayList<>(8);

	static {
		COLLECT_ERRCODE.addAll(Arrays.asList(DEFAULT_COLLECT_ERRCODE));
		// Read only once, when the class is loaded, so a later change to
		// rim_deduction/retry_errcode does not reach this list. Configured codes are appended
		// after the five defaults.
		String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "retry_errcode");
		if (StringUtils.isNotEmpty(retryErrcode)) {
			List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
			COLLECT_ERRCODE.addAll(multiValues);
		}
	}

	/**
	 * The org id is kept in the inherited field and passed with every platform request this
	 * instance makes.
	 */
	public HolytaxDeductService(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * 同步获取税期
	 *
	 * @param taxNo
	 */
	@Override
	public JSONObject queryTaxperiod(String taxNo) {
		// Unlike the other requests, this one is posted once with no retry and no blank tax number
		// check. Any exception is logged with the tax number and turns into a null return, so
		// callers must handle null rather than an error object.
		try {
			AwsFpyService service = AwsFpyService.newInstance();
			JSONObject param = new JSONObject();
			DeductionConstant.setUnittestFlag(param);
			param.put("taxNo", taxNo);
			LOGGER.info("同步获取税期参数:{}", param);

			JSONObject resultJson = service.postAppJson("fpdk_getTaxPeriod", orgId, param);
			LOGGER.info("同步获取税期结果返回:{}", resultJson);
			return resultJson;
		} catch (Exception e) {
			LOGGER.error("同步获取税期失败:" + taxNo, e);
		}
		return null;
	}

	@Override
	public JSONObject queryInvoices(JSONObject bodyJson) {
		// A blank tax number is answered with the TAX_NO_NULL error object before anything is
		// sent.
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}

		// The request id and unit-test flag are written into the caller's bodyJson itself, so the
		// caller's object keeps these keys afterwards.
		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		DeductionConstant.setUnittestFlag(bodyJson);
		LOGGER.info("下载发票参数:{}", bodyJson);

		// Retry count and sleep time come from config keys with fallbacks of 5 and 1000.
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(5, "query_invoices_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "query_invoices_sleep_times");
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = RimRetryPostUtil.retryPost(service, "fpdk_queryInvoices", orgId, bodyJson,
				COLLECT_ERRCODE, retryTime, sleepTime);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", "获取发票失败");
		}

		// Used only for logging: a missing or empty data array is logged as a count of 0. The full
		// reply is returned unchanged whatever its errcode.
		JSONArray data = resultJson.getJSONArray("data");
		LOGGER.info("下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"),
				CollectionUtils.isEmpty(data) ? 0 : data.size());
		return resultJson;
	}

	/**
	 * 查询统计表
	 *
	 * @param bodyJson
	 */
	@Override
	public JSONObject getStatisticTable(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}

		// Same validation, stamping and retry flow as queryInvoices, with its own get_statistic_*
		// config keys.
		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		DeductionConstant.setUnittestFlag(bodyJson);
		LOGGER.info("查询统计表参数:{}", bodyJson);

		AwsFpyService service = AwsFpyService.newInstance();
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(5, "get_statistic_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "get_statistic_sleep_times");
		JSONObject resultJson = RimRetryPostUtil.retryPost(service, "fpdk_getStatisticTable", orgId, bodyJson,
				COLLECT_ERRCODE, retryTime, sleepTime);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", "获取统计表失败");
		}

		LOGGER.info("查询统计表返回结果:" + resultJson);
		return resultJson;
	}

	/**
	 * 生成统计表
	 *
	 * @param bodyJson
	 */
	@Override
	public JSONObject createStatisticTable(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}

		// If no reply comes back, the 0202 message tells the user to query the statistic table
		// again.
		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		DeductionConstant.setUnittestFlag(bodyJson);
		LOGGER.info("生成统计表参数:{}", bodyJson);

		AwsFpyService service = AwsFpyService.newInstance();
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(5, "create_statistic_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "create_statistic_sleep_times");
		JSONObject resultJson = RimRetryPostUtil.retryPost(service, "fpdk_createStatisticTable", orgId, bodyJson,
				COLLECT_ERRCODE, retryTime, sleepTime);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", "生成统计表失败,请重新查询统计表");
		}

		LOGGER.info("生成统计表返回结果:" + resultJson);
		return resultJson;

	}

	/**
	 * 取消统计表
	 *
	 * @param bodyJson
	 */
	@Override
	public JSONObject cancelStatisticTable(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		JSONObject resultJson = new JSONObject();
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}

		resultJson.put("errcode", "0000");
		resultJson.put("description", "抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计");

		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		DeductionConstant.setUnittestFlag(bodyJson);
		LOGGER.info("取消统计表参数:{}", bodyJson);
		AwsFpyService service = AwsFpyService.newInstance();
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(5, "cancel_statistic_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "cancel_statistic_sleep_times");
		// The platform reply from retryPost replaces the success object built above. The caller
		// therefore receives either the platform's answer or the 0202 error.
		resultJson = RimRetryPostUtil.retryPost(service, "fpdk_cancelStatisticTable", orgId, bodyJson, COLLECT_ERRCODE,
				retryTime, sleepTime);

		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", "撤销统计表失败");
		}
		LOGGER.info("撤销统计表返回结果:" + resultJson);
		return resultJson;
	}

	/**
	 * 确认统计表
	 *
	 * @param paramJson
	 */
	@Override
	public JSONObject confirmStatisticTable(JSONObject paramJson) {
		JSONObject resultJson = new JSONObject();
		resultJson.put("errcode", "0000");
		resultJson.put("description", "成功");
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}

		String requestId = DeductionConstant.getRequestId(paramJson);
		paramJson.put("requestId", requestId);
		DeductionConstant.setUnittestFlag(paramJson);
		LOGGER.info("确认签名参数:{}", paramJson);
		AwsFpyService service = AwsFpyService.newInstance();
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(5, "confirm_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "confirm_sleep_times");
		// As in cancelStatisticTable, the platform reply overwrites the preset success object.
		resultJson = RimRetryPostUtil.retryPost(service, "fpdk_confirmStatisticTable", orgId, paramJson,
				COLLECT_ERRCODE, retryTime, sleepTime);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", "确认统计表失败");
		}
		LOGGER.info("统计表确认签名返回结果" + resultJson);

		return resultJson;

	}

	@Override
	public JSONObject gxInvoices(JSONObject bodyJson) {
		// A null body gets errcode 0201 before the tax number check, which would otherwise call
		// getString on null.
		if (null == bodyJson) {
			return ResultContant.createJSONObject("0201", "参数错误");
		}
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		// The invoices array is checked with isBlank and rejected with errcode 0201, the same code
		// as a null body.
		JSONArray invoices = bodyJson.getJSONArray("invoices");
		if (StringUtils.isBlank(invoices)) {
			return ResultContant.createJSONObject("0201", "参数错误");
		}

		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		DeductionConstant.setUnittestFlag(bodyJson);
		LOGGER.info("勾选发票请求参数:{}", bodyJson);

		// Invoice selection uses larger fallbacks than the other requests, 10 retries and 3000
		// sleep, read from the gx_invoices_* keys.
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(10, "gx_invoices_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "gx_invoices_sleep_times");
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = RimRetryPostUtil.retryPost(service, "fpdk_selectInvoices", orgId, bodyJson,
				COLLECT_ERRCODE, retryTime, sleepTime);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", "勾选发票失败");
		}
		LOGGER.info("勾选发票返回结果:{}", resultJson);
		return resultJson;
	}

	// 通过全量发票接口查询历史统计表
	@Override
	public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		// A fresh download body is built here rather than taken from the caller. The tax period
		// goes into synccondition, synctype is fixed to 03, and every searchOpt filter is an empty
		// string. queryInvoices then does the stamping, retries and null handling.
		JSONObject bodyJson = new JSONObject();
		bodyJson.put("taxNo", taxNo);
		bodyJson.put("synccondition", taxPeriod);
		bodyJson.put("currentOrgId", 0);
		bodyJson.put("jksbz", 1);
		bodyJson.put("synctype", "03");

		JSONObject searchOpt = new JSONObject();
		searchOpt.put("invoiceType", "");
		searchOpt.put("startTime", "");
		searchOpt.put("endTime", "");
		searchOpt.put("invoiceNo", "");
		searchOpt.put("invoiceCode", "");
		bodyJson.put("searchOpt", searchOpt);

		return queryInvoices(bodyJson);
	}

	// 忽略queryStatistics，直接使用全量发票接口查询统计表
	@Override
	public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
		// The queryStatistics flag has no effect, so both overloads send the same request.
		return queryHistoryStatistics(taxNo, taxPeriod);
	}
}

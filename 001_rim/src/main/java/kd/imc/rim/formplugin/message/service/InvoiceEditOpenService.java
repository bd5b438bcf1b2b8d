/*
 * Handles an invoice-edit API request by running the edited invoice through the normal
 * collect-and-save flow. The request is validated first, and then the stored invoice is looked up
 * by its serial number. If that fails, the lookup retries with the serial number the save service
 * derives from the new data. The edit is refused if a type change or canEdit blocks it. After a
 * successful save, deleteOldInvoice marks superseded records and verify may run a synchronous
 * check. addErrorCode then fills in errorCode and description before the invoice type is turned
 * back into its string form.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票编辑 
 *
 */
public class InvoiceEditOpenService extends AbstractMessageServie {
	
	private static Log logger = LogFactory.getLog(InvoiceEditOpenService.class);

	/**
	 * A single collect service is held per service instance, and doBusiness calls it for every
	 * save.
	 */
	private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

	/**
	 * The method returns a failing ApiResult at the first validation, type or permission problem.
	 * Otherwise the success result carries the saved invoice, or its verified form, with errorCode
	 * and description filled in.
	 */
	@Override
	public ApiResult doBusiness(Object reqObject) {

		long start = System.currentTimeMillis();

		// The request is serialized and re-parsed into a mutable JSONObject so that serialNo,
		// collect_type and resource can be overwritten before the save.
		JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));

		logger.info("【发票云API】发票编辑，传过来的发票数据：" + data);

		if (data == null) {
			return ApiResult.fail(ErrorType.EMPTY_PARAM.getName(), ErrorType.EMPTY_PARAM.getCode());
		}
		// 校验必传字段
		ApiResult checkResult = InvoiceCheckUtils.checkMust(data, true);
		if (checkResult != null) {
			return checkResult;
		}
		// 校验字段格式
		checkResult = InvoiceCheckUtils.checkFieldFormat(data);
		if (checkResult != null) {
			return checkResult;
		}

		// The save service is picked by the string invoiceType. A null service means the type is
		// not handled, and the request fails with 9999.
		InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(data.getString("invoiceType"));
		if (invoiceSaveService == null) {
			return ApiResult.fail("当前发票类型有误", "9999");
		}

		// 先通过前端传入的serial_no获取db中的发票数据
		JSONObject needEditInvoice = getInvoiceInfoOfDB(data);
		// The incoming serial number is kept before the fallback below can overwrite it, because
		// deleteOldInvoice compares it with the newly saved one.
		String oldSerialNo = data.getString("serialNo");
		// 如果没有获取到，有可能修改了关键字段导致serial_no生成规则改变，通过生成规则再查一次
		if (needEditInvoice == null) {
			// getInvoiceDynamicObject builds a record from the edited fields. Its serial_no is the
			// one the new data would produce, so the second lookup can find a stored invoice whose
			// key fields already match the edit.
			DynamicObject invoiceDynamicObject = invoiceSaveService.getInvoiceDynamicObject(data);
			if (invoiceDynamicObject != null) {
				data.put("serialNo", invoiceDynamicObject.getString("serial_no"));
				needEditInvoice = getInvoiceInfoOfDB(data);
			}
		}
		// 接口数据中的发票类型有可能改变，如果修改过，并且要修改的发票是已核验则不允许修改
		if (needEditInvoice!= null && !StringUtils.equals(needEditInvoice.getString("invoiceType"), data.getString("invoiceType"))) {
			// The stored invoiceType is in its string form and is converted to the Long code here.
			// A type change is blocked only when that stored type needs checking and its
			// checkStatus is "1".
			Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(needEditInvoice.getString("invoiceType"));
			if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(needEditInvoice.getString("checkStatus"))) {
				return ApiResult.fail("当前发票无法修改", "9999");
			}
		}
		// 用传入的核验状态和发票类型替换原值，再判断是否允许修改
		if (needEditInvoice != null) {
			// The incoming checkStatus and invoiceType replace the stored ones before canEdit
			// runs, so the permission check judges the invoice as it would be after the edit.
			needEditInvoice.put("checkStatus", data.getString("checkStatus"));
			needEditInvoice.put("invoiceType", data.getString("invoiceType"));
		}
		if (needEditInvoice != null && !InvoiceCollectPluginService.canEdit(needEditInvoice)) {
			return ApiResult.fail("当前发票无法修改", "9999");
		}
		// 采集方式和来源沿用原发票的值，没有时使用默认值
		String collectType = CollectTypeEnum.MSG_SERVICE.getCode();
		String resource = "第三方";
		if (needEditInvoice != null) {
			if (StringUtils.isNotBlank(needEditInvoice.getString("collect_type"))) {
				collectType = needEditInvoice.getString("collect_type");
			}
			if (StringUtils.isNotBlank(needEditInvoice.getString("resource"))) {
				resource = needEditInvoice.getString("resource");
			}
		}
		data.put("collect_type", collectType);
		data.put("resource", resource);
		// 复用发票采集流程
		JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(data, false);

		long end = System.currentTimeMillis();
		logger.info("【发票云API】发票编辑，修改数据所耗费的时间：" + (end - start) + "ms，修改完成后获得的数据：" + saveResult);

		// A failed save returns at this point, before any old record is marked, so nothing is
		// removed when the edit does not go through.
		if (!saveResult.getBoolean("saveFlag")) {
			return ApiResult.fail("修改失败", "9999");
		}
		
		logger.info("【发票云API】发票编辑，修改delete开始");
		
		// This runs only after the save has succeeded, so the new serial number in saveResult
		// exists before old records are marked.
		deleteOldInvoice(saveResult, oldSerialNo);
		
		logger.info("【发票云API】发票编辑，修改delete结束");

		ApiResult result = successResult();
		JSONObject invoiceResult = saveResult.getJSONObject("data");

		// A true checkStatus in saveResult triggers the synchronous check. The first verified
		// entry replaces the saved invoice, and an empty result keeps the saved invoice.
		if (saveResult.getBoolean("checkStatus")) {
			// 如果同步核验
			JSONArray verifyInvoice = verify(invoiceResult);
			if (verifyInvoice != null && !verifyInvoice.isEmpty()) {
				invoiceResult = verifyInvoice.getJSONObject(0);
			}
		}
		// 校验结果
		JSONArray resultAddError = new JSONArray();
		resultAddError.add(invoiceResult);
		addErrorCode(resultAddError, null);

		// 把发票类型从long变为字符串
		String invoiceType = InputInvoiceTypeEnum.getAwsType(invoiceResult.getLong("invoiceType"));
		if (StringUtils.isNotEmpty(invoiceType)) {
			invoiceResult.put("invoiceType", invoiceType);
		}

		result.setData(invoiceResult);

		logger.info("【发票云API】发票编辑，返回给调用方的数据：" + invoiceResult);

		return result;
	}

	/**
	 * 查询已保存在数据库的发票数据
	 */
	private JSONObject getInvoiceInfoOfDB(JSONObject data) {
		// Returns null when serialNo is blank or nothing is stored under it. doBusiness treats
		// both cases as "no existing invoice".
		String serialNo = data.getString("serialNo");
		if (StringUtils.isBlank(serialNo)) {
			return null;
		}

		// The returned map holds the "main", "file" and "detail" records for the serial number.
		Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
		if (mainDetailMap.isEmpty()) {
			return null;
		}
		DynamicObject mainObj = mainDetailMap.get("main");

		// The invoice_type of the main record chooses the converter, so the JSON is shaped for the
		// stored type and not for the incoming one.
		Long invoiceType = mainObj.getLong("invoice_type");
		// 按发票类型获取转换服务
		InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("file"));
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("detail"));
        
        // The file and detail fields are merged into the main map first, so convert works on one
        // flat map of all three records.
        InvoiceConvertService.putAll(mainMap, fileMap);
        InvoiceConvertService.putAll(mainMap, bodyMap);
		JSONObject oldInvoiceInfo = convertService.convert(mainMap);
		// The converted JSON does not carry collect_type, which doBusiness inherits from the old
		// invoice, so it is filled in from a separate query.
		this.setInvoiceFiled(oldInvoiceInfo);
		return oldInvoiceInfo;
	}
	
	/**
	 * 核验接口实体不存在的字段，需要额外赋值。
	 * @param invoiceJson
	 */
	private void setInvoiceFiled(JSONObject invoiceJson) {
		// A blank serialNo leaves the JSON unchanged. Otherwise the collect_type of the first row
		// with that serial_no is copied in, and nothing changes when no row matches.
		String serialNo = invoiceJson.getString("serialNo");
		if (org.apache.commons.lang3.StringUtils.isBlank(serialNo)) {
			return;
		}
		QFilter qFilter = new QFilter("serial_no", "=", serialNo);
		kd.imc.rim.common.invoice.query.InvoiceQueryService invoiceQueryService = new kd.imc.rim.common.invoice.query.InvoiceQueryService();
		DynamicObjectCollection collection = invoiceQueryService.findByFilter(
				"collect_type", qFilter);
		if(!CollectionUtils.isEmpty(collection)) {
			invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
		}
		
	}
	/**
	 * Acts only when the saved type needs checking and saveResult reports checkStatus true. If the
	 * serial number changed and the old one is not blank, records under the old serial get delete
	 * "3" and the method returns. Otherwise, or when no record is found under the old serial, it
	 * marks every record with the same tenant, type, code and number whose serial differs from the
	 * new one. Example: with old "A" and new "B", the "A" records are marked, and the "B" record
	 * is left untouched.
	 */
	private void deleteOldInvoice(JSONObject saveResult, String oldSerialNo) {
		// 如果需要核验，并且采集到之后是未核验时，保存成功后，检查是否重复，重复的话需要把重复数据删除
		// 获取新的serial_no，如果和旧的不一致，则删除旧的
		// 否则按租户、发票类型、发票代码、发票号码查询，删除serial_no不同的数据
		JSONObject invoiceResult = saveResult.getJSONObject("data");
        Long invoiceType = invoiceResult.getLong("invoiceType");

		if (InputInvoiceTypeEnum.needCheck(invoiceType) && saveResult.getBoolean("checkStatus")) {

			String newSerialNo = invoiceResult.getString("serialNo");
			if (!StringUtils.equals(newSerialNo, oldSerialNo) && StringUtils.isNotBlank(oldSerialNo)) {
				DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,delete",
						new QFilter[] { new QFilter("serial_no", "=", oldSerialNo) });
				if (invoices != null && invoices.length > 0) {
					for (DynamicObject invoice : invoices) {
						invoice.set("delete", "3");
					}
					SaveServiceHelper.save(invoices);
					return;
				}
			}
			String tenantNo = TenantUtils.getTenantNo();
			String invoiceNo = invoiceResult.getString("invoiceNo");

			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
			QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);

			QFilter invoiceCodeFilter = null;
			// For ELECTRIC_ORDINARY and ELECTRIC_SPECIAL no invoice_code filter is built, so those
			// types are matched by tenant, type and number alone.
			if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
					&& !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
				invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceResult.getString("invoiceCode"));
			}
			QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
			DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,delete",
					new QFilter[] { tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter });
			for (DynamicObject invoice : invoices) {
				if (!StringUtils.equals(newSerialNo, invoice.getString("serial_no"))) {
					invoice.set("delete", "3");
				}
			}
			// All loaded records are saved, including the unchanged one that carries the new
			// serial number.
			SaveServiceHelper.save(invoices);
		}
	}
	
	
	/**
	 * Builds fileMap from the invoice's file URLs and fileType. It then runs VerifyUtil.noVerify
	 * for the single mainId and appends the returned "data" entries. addErrorCode receives the
	 * fileMap so that entries without a serialNo get the file links.
	 */
	private JSONArray verify(JSONObject invoice) {
		long start = System.currentTimeMillis();

		JSONArray result = new JSONArray();

		List<Long> mainIdList = Lists.newArrayListWithExpectedSize(1);
		List<Long> uncheckIdList = Lists.newArrayListWithExpectedSize(1);

		Map<String, String> fileMap = Maps.newHashMap();
		if (fileMap.isEmpty()) {
			fileMap.put("snapshotUrl", invoice.getString("snapshotUrl"));
			fileMap.put("imageUrl", invoice.getString("imageUrl"));
			fileMap.put("ofdUrl", invoice.getString("ofdUrl"));
			fileMap.put("pdfUrl", invoice.getString("pdfUrl"));
			fileMap.put("fileType", invoice.getString("fileType"));
		}
		mainIdList.add(invoice.getLong("mainId"));

		Map<String, Object> verifyResult = VerifyUtil.noVerify(mainIdList, uncheckIdList, null);

		result.addAll((JSONArray)verifyResult.get("data"));

		addErrorCode(result, fileMap);

		logger.info("【发票云API】识别查验，合规性校验耗时{}",System.currentTimeMillis()-start);

		return result;
	}

	/**
	 * 获取发票结果封装
	 * @param result
	 */

	private void addErrorCode(JSONArray result, Map<String, String> fileMap) {
		// Every entry starts as "0000"/成功. An entry without a serialNo becomes 3006. An entry with
		// a serialNo whose checkStatus is not "1" takes its code and text from the check_result in
		// rim_invoice_uncheck.
		logger.info("openservice addErrorCode fileMap:{}", fileMap);

		// 获取发票的serialNo
		List<String> serialNos = result.toJavaList(JSONObject.class)//
				.stream()//
				.map(v->v.getString("serialNo"))//
				.collect(Collectors.toList());
		// The check results are loaded in one query for every serialNo in the array, leaving out
		// rows whose delete is "3".
		QFilter qf = new QFilter("serial_no", "in", serialNos);
		QFilter deleteFilter = new QFilter("delete", "!=", "3");
		DynamicObject[] checkResultArr = BusinessDataServiceHelper.load("rim_invoice_uncheck", "check_result,serial_no", new QFilter[] {qf,deleteFilter});
		Map<String, String> serialNoCheckResultMap = Maps.newHashMap();
		if(null != checkResultArr && checkResultArr.length > 0) {
			// Collectors.toMap expects serial_no to be unique among the loaded rows and raises
			// IllegalStateException if one repeats.
			serialNoCheckResultMap = Arrays.asList(checkResultArr)//
					.stream()//
					.collect(Collectors.toMap(v->v.getString("serial_no"), v->v.getString("check_result")));
		}

		// 设置错误码等信息
		for (int i = 0; i < result.size(); ++i) {
			JSONObject json = result.getJSONObject(i);
			String serialNo = json.getString("serialNo");
			String checkStatus = json.getString("checkStatus");
			json.put("errorCode", "0000");
			json.put("description", "成功");
			if (StringUtils.isEmpty(serialNo)) {
				json.put("errorCode", "3006");
				json.put("description", "发票必要字段缺失，请编辑补全");
				// 没有serial_no时返回文件信息
				if(fileMap != null && !fileMap.isEmpty()) {
					String fileType = fileMap.get("fileType");
					json.put("snapshotUrl", fileMap.get("snapshotUrl"));
					json.put("imageUrl", fileMap.get("imageUrl"));
					json.put("downloadUrl", fileMap.get("imageUrl"));
					json.put("fileType", fileType);
					if ("1".equals(fileType)) {
						json.put("pdfUrl", fileMap.get("pdfUrl"));
						json.put("downloadUrl", fileMap.get("pdfUrl"));
					} else if ("4".equals(fileType)) {
						json.put("ofdUrl", fileMap.get("ofdUrl"));
						json.put("downloadUrl", fileMap.get("ofdUrl"));
					}
				}
			} else {
				String checkResult = serialNoCheckResultMap.get(serialNo);
				// The check_result text is split at the first brackets. For example, "[E1]text"
				// gives errorCode "E1" and description "text".
				if (StringUtils.isNotBlank(checkResult) && !"1".equals(checkStatus)) {
					int rightIndex = checkResult.indexOf(']');
					int leftIndex = checkResult.indexOf('[');
					String errorCode = "";
					String description = "";
					errorCode = checkResult.substring(leftIndex + 1, rightIndex);
					description = checkResult.substring(rightIndex + 1);
					json.put("errorCode", errorCode);
					json.put("description", description);
				}
			}


		}

	}
}

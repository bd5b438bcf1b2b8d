/*
 * Serves an OpenAPI call that, given billId and billType, returns the bill's cover, its
 * attachments, its linked invoices and totals. doCustomService wraps doBusiness: a MsgException
 * becomes its own code and message, and any other exception becomes the FAIL code with the message
 * as data. doBusiness takes cover and attachments from ExpenseRelationService and invoices from
 * InputService. otherInfo then adds amount sums and counts.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.InputService;

/**
 * 查询报销单封面OPENAPI
 *
 */
public class QueryCoverOpenService implements IBillWebApiPlugin {

	private static Log LOGGER = LogFactory.getLog(QueryCoverOpenService.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// This result is prepared only for the exception paths, since a normal return hands back
		// doBusiness's own result.
		ApiResult result = new ApiResult();
		Boolean success = Boolean.FALSE;
		result.setSuccess(success);
		result.setErrorCode("0000");

		try {
			ApiResult busiResult = doBusiness(params);
			return busiResult;
		} catch (MsgException e) {
			LOGGER.info("【发票云API】查询封面失败：", e);
			result.setErrorCode(e.getErrorCode());
			result.setMessage(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("【发票云API】查询封面失败：", e);
			result.setErrorCode(ErrorType.FAIL.getCode());
			result.setData(e.getMessage());
		}

		return result;

	}
	/**
	 * 业务实现方法，返回值直接封装为ApiResult
	 */
	public ApiResult doBusiness(Object reqObject) {

		JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
		LOGGER.info("data:{}",data);

		if(data == null){
			return getErrorResult(ErrorType.PARAM_NULL);
		}
		// billId is used as the expense id and billType as the entity id. Either one blank fails
		// with the PARAM_NULL code.
		String expenseId = data.getString("billId");
		if(StringUtils.isBlank(expenseId)){
			return ApiResult.fail("billId为空", ErrorType.PARAM_NULL.getCode());
		}
		String entityId = data.getString("billType");
		if(StringUtils.isBlank(entityId)){
			return ApiResult.fail("billType为空", ErrorType.PARAM_NULL.getCode());
		}
		JSONObject result = new JSONObject();
		ExpenseRelationService expenseRelationService = new ExpenseRelationService();
		JSONObject coverAndAttach = expenseRelationService.queryCoverAndAttach(expenseId, entityId, null,null);
		JSONArray cover = coverAndAttach.getJSONArray("cover");
		result.put("cover",cover);
		JSONArray attachment = coverAndAttach.getJSONArray("attachment");
		// Attachment keys are renamed in place before the array is stored in the result.
		tranceAttachment(attachment);
		result.put("attachment",attachment);
		InputService inputService = new InputService();
		Map<String, String> param = Maps.newHashMapWithExpectedSize(2);
		param.put("expenseId",expenseId);
		param.put("entityId",entityId);
		Map<String, Object> invoiceInfo = inputService.queryInvoiceByExpense(param);
		Object invoiceData = invoiceInfo.get("data");
		// A missing invoice list becomes an empty array, so otherInfo can still count it.
		if(invoiceData != null){
			result.put("invoice",invoiceData);
		}else{
			result.put("invoice",new JSONArray());
		}

		otherInfo(result);

		ApiResult apiResult = successResult();
		apiResult.setData(result);
		return apiResult;
	}
	/**
	 * 构造查询成功的返回结果
	 * @return
	 */
	public ApiResult successResult(){
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setErrorCode(ErrorType.SUCCESS.getCode());
		result.setMessage(ErrorType.SUCCESS.getName());
		return result;
	}

	/**
	 * Sums totalAmount over all invoices, taking tax from taxAmount or else from totalTaxAmount.
	 * Example: {totalAmount 100, taxAmount 13} and {totalAmount 50, totalTaxAmount 6.5} give
	 * totalAmount 150, totalTaxAmount 19.5 and invoiceCount 2.
	 */
	private void otherInfo(JSONObject result) {
		JSONArray invoices = result.getJSONArray("invoice");
		BigDecimal totalAmount =BigDecimal.ZERO;
		BigDecimal totalTaxAmount =BigDecimal.ZERO;
		if(!CollectionUtils.isEmpty(invoices)) {
			for(int i =0;i<invoices.size();i++) {
				JSONObject invoiceJson = invoices.getJSONObject(i);
				if (StringUtils.isNotEmpty(invoiceJson.getString("totalAmount"))) {
					totalAmount = totalAmount.add(invoiceJson.getBigDecimal("totalAmount"));
				}
				if (StringUtils.isNotEmpty(invoiceJson.getString("taxAmount"))) {
					totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("taxAmount"));
				}else if(StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
					totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("totalTaxAmount"));
				}
			}
		}
		result.put("totalAmount",totalAmount);
		result.put("totalTaxAmount",totalTaxAmount);
		result.put("invoiceCount",invoices.size());
		result.put("attachmentCount",result.getJSONArray("attachment").size());
	}

	/**
	 * Renames fileType to attachmentType, attachName to attachmentName and createTime to
	 * gatherTime on each element. Every element is cast to JSONObject.
	 */
	private void tranceAttachment(JSONArray attachment) {
		for(Object item : attachment) {
			JSONObject att = (JSONObject)item;
			att.put("attachmentType",att.get("fileType"));
			att.remove("fileType");
			att.put("attachmentName",att.get("attachName"));
			att.remove("attachName");
			att.put("gatherTime",att.get("createTime"));
			att.remove("createTime");
		}
	}

	private ApiResult getErrorResult(ErrorType error) {
		ApiResult result = ApiResult.fail(error.getName(), error.getCode());
		return result;
	}

}

/*
 * Defines the contract for verifying an invoice, plus default helpers for a database-backed result
 * cache in rim_check_result. The implementations shown try getReultFormDb before calling their
 * provider and store a fresh response with saveReultToDb. On a cache hit they use compareParam to
 * confirm that the stored invoice matches the request. Rows are keyed by invoice code, number and
 * checkType, so the checkType string keeps each provider's cached responses apart.
 */
package kd.imc.rim.common.invoice.checknew;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public interface CheckService {
	
	/**
	 * @return CheckResult  data:CheckInvoiceInfo
	 */
	CheckResult checkInvoice(CheckParam checkParam);
	
	
	/**
	 * Returns the stored response only when all of these hold: cacheDate is above zero, a row for
	 * this code, number and checkType has a check_time no earlier than the cutoff, and its
	 * check_result_tag is non-empty. Otherwise it returns null, which callers treat as a cache
	 * miss.
	 */
	default JSONObject getReultFormDb(CheckParam checkParam,String checkType) {
		if(checkParam.getCacheDate()>0) {
			// The day count is negated before DateUtils.addDay, so a cacheDate of 3 passes -3 to
			// set the cutoff.
			Date lastDate = DateUtils.addDay(new Date(), 0-checkParam.getCacheDate());
			QFilter filter1 = new QFilter("invoice_code","=",checkParam.getInvoiceCode());
			QFilter filter2 = new QFilter("invoice_no","=",checkParam.getInvoiceNo());
			QFilter filter4 = new QFilter("check_type","=",checkType);
			QFilter filter3 = new QFilter("check_time",">=",lastDate);
			DynamicObject obj = QueryServiceHelper.queryOne("rim_check_result", "check_result_tag", new QFilter[] {filter1,filter2,filter3,filter4});
			if(obj != null) {
				String check_result_tag = obj.getString("check_result_tag");
				if(!StringUtils.isEmpty(check_result_tag)) {
					JSONObject result = JSONObject.parseObject(check_result_tag);
					return result;
				}
			}
		}
		return null;
		
	}
	/**
	 * A null result writes nothing. Otherwise matching rows are deleted before the insert, so
	 * lookups by these keys find the newest response. Any exception from the delete or the save is
	 * caught and discarded, so the caller's check outcome never depends on the cache write.
	 */
	default void saveReultToDb(CheckParam checkParam,JSONObject result,String checkType) {
		try {
			if(result!=null) {
				QFilter filter1 = new QFilter("invoice_code","=",checkParam.getInvoiceCode());
				QFilter filter2 = new QFilter("invoice_no","=",checkParam.getInvoiceNo());
				QFilter filter4 = new QFilter("check_type","=",checkType);
				DeleteServiceHelper.delete("rim_check_result", new QFilter[] {filter1,filter2,filter4});
				
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_check_result");
				obj.set("invoice_code", checkParam.getInvoiceCode());
				obj.set("invoice_no", checkParam.getInvoiceNo());
				obj.set("check_type", checkType);
				obj.set("check_result_tag", result.toJSONString());
				obj.set("check_time", new Date());
				obj.set("creater", RequestContext.get().getUserId());
				SaveServiceHelper.save(new DynamicObject[] {obj});
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns true when the request and a cached invoice agree. Code, number and date are always
	 * compared after trimming, with null counting as empty. Further fields depend on the request's
	 * invoice type, and types in neither list below are matched on those three fields alone.
	 */
	default boolean compareParam(CheckParam checkParam,CheckParam checkResult) {
		if(!StringUtils.trimToEmpty(checkParam.getInvoiceCode()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceCode()))) {
			return false;
		}
		if(!StringUtils.trimToEmpty(checkParam.getInvoiceNo()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceNo()))) {
			return false;
		}
		if(!StringUtils.trimToEmpty(checkParam.getInvoiceDate()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceDate()))) {
			return false;
		}
		if(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(checkParam.getInvoiceType())) {
			String checkCode1 = StringUtils.trimToEmpty(checkParam.getCheckCode());
			String checkCode2 = StringUtils.trimToEmpty(checkResult.getCheckCode());
			// Only the last six characters are compared, e.g. a 20-character check code ending in
			// 123456 matches a request code of 123456.
			if(checkCode1.length()>6) {
				checkCode1 = checkCode1.substring(checkCode1.length()-6);
			}
			if(checkCode2.length()>6) {
				checkCode2 = checkCode2.substring(checkCode2.length()-6);
			}
			if(!checkCode1.equals(checkCode2)) {
				return false;
			}
		}else if(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType())) {
			// compareTo ignores scale, so 100.0 and 100.00 count as equal.
			if(checkParam.getInvoiceMoney().compareTo(checkResult.getInvoiceMoney())!=0) {
				return false;
			}
		}
		
		return true;
	}
}

/*
 * Copies VAT deduction attributes from a field object with snake_case keys onto an invoice JSON
 * object under the invoice's own key names. It does this for spreadsheet-built invoices.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

public class InvoiceExcelConstant {
	// 将勾选、认证、抵扣等增值税属性写入发票
	public static void setVATProperties(JSONObject fieldObject,JSONObject invoice){
		// Each of these keys is overwritten unconditionally, so a null source value replaces
		// whatever the invoice held.
		invoice.put("deductionFlag", fieldObject.get("deduction_flag"));
		invoice.put("selectTime", fieldObject.get("select_time"));
		invoice.put("authenticateFlag", fieldObject.get("authenticate_flag"));
		invoice.put("authenticateTime", fieldObject.get("authenticate_time"));
		invoice.put("taxPeriod", fieldObject.get("tax_period"));
		invoice.put("resource", fieldObject.get("resource"));
		invoice.put("org_id", fieldObject.get("org"));
		invoice.put("tax_org", fieldObject.get("tax_org"));
		invoice.put("effectiveTaxAmount", fieldObject.getBigDecimal("effective_tax_amount"));

		// Copied only when the source is non-blank and the invoice has none yet, so values already
		// on the invoice win.
		if (StringUtils.isNotBlank(fieldObject.getString("deduction_purpose"))
				&& StringUtils.isBlank(invoice.get("deductionPurpose"))){
			invoice.put("deductionPurpose", fieldObject.getString("deduction_purpose"));
		}
		if (StringUtils.isNotBlank(fieldObject.getString("transport_deduction"))
				&& StringUtils.isBlank(invoice.get("transportDeduction"))){
			invoice.put("transportDeduction", fieldObject.getString("transport_deduction"));
		}

		// Always set, whatever the source fields hold.
		invoice.put("allowDeduction", "1");

	}
}

/*
 * Fills the common detail fields through the base converter and adds the total, currency, due
 * date, number and invoice date; setMainField is inherited unchanged.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 境外发票
 */
public class OverSeaConverService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("currencyName", DynamicObjectUtil.fieldToString(fileObject.get("currency_name")));

        result.put("dueDate", DynamicObjectUtil.fieldToString(fileObject.get("due_date")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // Unlike the text fields, currencyId is stored as a long, taken from the currencyid value
        // through BigDecimal, so any fractional part is dropped.
        result.put("currencyId", BigDecimalUtil.transDecimal(fileObject.get("currencyid")).longValue());
    }
}

/*
 * Adds taxi ticket values to the generic detail fields: code, number, date, total, plate, mileage,
 * place, unit price and ride times. Each stored column is renamed to a camelCase key, for example
 * time_get_on to timeGetOn. When getResource() returns "4", it applies the same fixed overrides as
 * the tax proof conversion.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 出租车票转换类
 */
public class TaxiConvertService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Runs before the puts below, so these taxi values replace any keys of the same name that
        // the generic step set.
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("licenseNumber", DynamicObjectUtil.fieldToString(fileObject.get("license_number")));
        result.put("mileage", DynamicObjectUtil.fieldToString(fileObject.get("mileage")));
        result.put("place", DynamicObjectUtil.fieldToString(fileObject.get("place")));
        result.put("price", DynamicObjectUtil.fieldToString(fileObject.get("price")));
        result.put("timeGetOn", DynamicObjectUtil.fieldToString(fileObject.get("time_get_on")));
        result.put("timeGetOff", DynamicObjectUtil.fieldToString(fileObject.get("time_get_off")));

        if ("4".equals(getResource())) {
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            // Copies the total put above, so it must come after it; for this source the whole
            // total shows as amount, with zero tax.
            result.put("amount", result.getString("totalAmount"));
            result.put("taxAmount", "0");
            result.put("trip", "无");
        }
    }
}

/*
 * Maps a recognised refund train ticket record, a map keyed in snake_case, into the camelCase JSON
 * result. The base converter fills its shared fields first, and then this class adds four detail
 * values.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * Description: 退火车票
 */
public class TrainRefundConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // Each value passes through DynamicObjectUtil.fieldToString, so these detail keys hold
        // strings whatever type was stored.
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("number", DynamicObjectUtil.fieldToString(fileObject.get("number")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("voucherTitle", DynamicObjectUtil.fieldToString(fileObject.get("voucher_title")));
    }
}

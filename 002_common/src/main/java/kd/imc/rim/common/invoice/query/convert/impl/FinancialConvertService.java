/*
 * Converts a stored fiscal electronic receipt record, keyed by snake_case column names, into the
 * camelCase JSON result. setMainField adds nothing beyond the parent converter. setDetailField
 * copies the receipt identity, payer, issuer and handler fields after the parent runs.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 财政电子票据入账返回值字段
 */
public class FinancialConvertService extends InvoiceConvertService {

    /**
     * Only delegates; the main section gets no keys beyond those the parent writes.
     */
    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceName", DynamicObjectUtil.fieldToString(fileObject.get("invoice_name")));
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("invoiceTime", DynamicObjectUtil.fieldToString(fileObject.get("invoice_time")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // No tax is split out: amount repeats total_amount, and taxAmount is the integer 0, a
        // number rather than the string "0" the other converters write.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("taxAmount", 0);
        result.put("invoicingPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_code")));
        result.put("invoicingPartyName", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_name")));
        result.put("bizCode", DynamicObjectUtil.fieldToString(fileObject.get("biz_code")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("payerPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_code")));
        result.put("payerPartyType", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_type")));
        result.put("payMode", DynamicObjectUtil.fieldToString(fileObject.get("pay_mode")));
        result.put("payerPartyName", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_name")));
        result.put("checker", DynamicObjectUtil.fieldToString(fileObject.get("checker")));
        result.put("handlingPerson", DynamicObjectUtil.fieldToString(fileObject.get("handling_person")));
        // relatedInvoiceCode and relatedInvoiceNo are copied as given; no lookup of the related
        // receipt happens here.
        result.put("relatedInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("related_invoice_code")));
        result.put("relatedInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("related_invoice_no")));
    }
}

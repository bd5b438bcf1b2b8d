/*
 * Fills the query result for a tax payment proof on top of the generic detail fields, using the
 * proof number as the invoice number. Buyer and tax authority columns are renamed to camelCase
 * keys. Only when getResource() returns "4" does it also overwrite several display values with
 * fixed ones.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 完税证明转换类（号码为完税凭证号）
 */
public class TaxProofConvertService extends InvoiceConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        String proofNo = DynamicObjectUtil.fieldToString(fileObject.get("tax_paid_proof_no"));
        // The same proof number goes under both invoiceNo and taxPaidProofNo, so readers of either
        // key see one value.
        result.put("invoiceNo", proofNo);
        result.put("taxPaidProofNo", proofNo);
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("taxAuthorityName", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_name")));

        if ("4".equals(getResource())) {
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            // Reads totalAmount back from result, so it must stay after the put above; amount then
            // equals the total and taxAmount is the text 0.
            result.put("amount", result.getString("totalAmount"));
            result.put("taxAmount", "0");
            result.put("trip", "无");
        }
    }
}

/*
 * Converts a stored invoice record into the camelCase fields of a JSON query result, after the
 * base converter has filled the common fields. setDetailField copies header, party and amount
 * fields and raises proxyMark from the seller name or remark. It then turns each row of the
 * record's items list into a map of strings. Last, it looks up the saved rim_inv_ordinary object
 * by the serial number already in result to fill purchaseTicket. The code reads serialNo,
 * salerName and remark back from result, so the order of the puts matters.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 增值税普通发票转换类
 */
public class OrdinaryConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The base call runs first so the puts below override any keys it shares with them.
        super.setMainField(result, fileObject);
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        // invoiceStatus is put here and again in setDetailField from the same column.
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        // tax_period is converted with a year-month pattern; the other main fields use the default
        // conversion.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"),"yyyy-MM"));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        // invoiceAmount, invoiceMoney and amount all come from invoice_amount, so they always
        // match.
        result.put("invoiceMoney", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        // The seller's address and phone arrive as one combined column and stay one key, as do the
        // buyer's below.
        result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
        result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalAmountCn", "");

        // type is copied straight from the stored column, not derived from the sign of the total.
        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));

        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));

        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        // 销售方为国家税务总局、代开都转义成代开
        if (StringUtils.isNotEmpty(result.getString("salerName"))
                && (result.getString("salerName").contains("国家税务") || result.getString("salerName").contains("代开"))) {
            // A seller-name match forces "1" over the stored proxy_mark; salerName is read back
            // from result, so this must follow its put.
            result.put("proxyMark", "1");
        }
        // A remark match also forces "1", so the stored value survives only when neither test
        // matches.
        if (StringUtils.isNotEmpty(result.getString("remark")) && result.getString("remark").contains("代开")) {
            result.put("proxyMark", "1");
        }


        // Drawer, reviewer, payee and the original-invoice references are plain copies.
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));

        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));

        // Starts empty; if the record has no item rows, result still gets an empty items array.
        List<Map<String, String>> items = new ArrayList<Map<String, String>>(8);
        // The items value must be a List of maps keyed by column names; a value of another type
        // makes the cast throw.
        List<Map<String, Object>> list = (List<Map<String, Object>>)fileObject.get("items");
        if(!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<String, String>(16);
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                // The unitPrice and num patterns each have one required integer digit and optional
                // fraction digits; the unitPrice pattern allows more fraction digits than the num
                // pattern.
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.##########"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate")));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                String goodsCode = DynamicObjectUtil.fieldToString(map.get("goods_code"));
                item.put("goodsCode", goodsCode);
                item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
                // An empty discount type falls back to "0", so every item carries a non-empty
                // discountType: a row without discount_type gets "0", and a row with "2" keeps
                // "2".
                if (StringUtils.isEmpty(discountType)) {
                    discountType = "0";
                }
                item.put("discountType", discountType);
                item.put("preferentialPolicy", DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
                item.put("vatException", DynamicObjectUtil.fieldToString(map.get("vat_exception")));
                item.put("versionNo", DynamicObjectUtil.fieldToString(map.get("version_no")));
                items.add(item);
            }
        }
        result.put("items", items);

        // serialNo is read from result, not from fileObject, so it depends on an earlier step
        // having put it there.
        String serialNo = result.getString("serialNo");
        // "0" is the default and stays when no rim_inv_ordinary row matches the serial number.
        result.put("purchaseTicket", "0");
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        // queryOne fetches only the id, and loadSingle then loads the whole object to read
        // purchase_ticket, which makes two lookups per conversion.
        DynamicObject idObject = QueryServiceHelper.queryOne("rim_inv_ordinary", "id", new QFilter[]{qFilter});
        if (idObject != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_inv_ordinary");
            // The loaded value replaces the "0" default, whatever text it holds.
            result.put("purchaseTicket", dynamicObject.getString("purchase_ticket"));
        }



        if ("4".equals(getResource())) {
        }
    }
}

/*
 * Converts a stored electronic invoice record, keyed by snake_case column names, into the
 * camelCase JSON result after the parent converter runs, including its list of goods lines. The
 * invoice type given to the constructor is kept in the inherited invoiceType field. In
 * setMainField that type decides whether the authentication and deduction fields are added.
 * setMainField also rebuilds each goods line as a map of strings and always stores the resulting
 * list under items. setDetailField copies header amounts and parties, and sets type to "1" for a
 * negative total or "0" otherwise.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class ElectricConvertService extends InvoiceConvertService {

    /**
     * Stores the type in the inherited field that setMainField reads; any value other than the
     * special electric invoice code skips the seven deduction fields.
     */
    public ElectricConvertService(Long invoiceType) {
        super.invoiceType = invoiceType;
    }

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
            result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
            result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
            result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
            result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
            result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
            result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));
        }
        // <br>自定义扩展属性<br>
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // fileIndex is taken from the page_no column.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));

        // 商品详情
        List<Map<String, String>> items = new ArrayList<>(8);
        // items is read with an unchecked cast: a value that is not a List throws
        // ClassCastException here, and an element that is not a map throws it in the loop.
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        // For an empty source list nothing is added, but items is still written as an empty list,
        // so consumers always find the key.
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<>(16);
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                // The patterns allow up to sixteen fraction digits for unit_price and up to ten
                // for num, each with at least one integer digit.
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.##########"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate")));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
                // A missing discount type is sent as "0".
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
    }

    /**
     * Runs the parent first, then writes header values that overwrite any same-named keys it set.
     */
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // <br>自定义扩展属性<br>
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        // amount is filled from invoice_amount, the same source as invoiceAmount, while taxAmount
        // comes from total_tax_amount.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));

        // 发票金额为负数时，type为1
        String total_amount = DynamicObjectUtil.fieldToString(fileObject.get("total_amount"));
        // The sign is decided by a BigDecimal comparison with zero: "-100.00" gives type "1",
        // while "0" or "100.00" give "0". An empty total also gives "0", and a non-numeric total
        // makes new BigDecimal throw NumberFormatException.
        if (StringUtils.isNotEmpty(total_amount) && (new BigDecimal(total_amount).compareTo(BigDecimal.ZERO) < 0)) {
            result.put("type", "1");
        } else {
            result.put("type", "0");
        }
    }
}

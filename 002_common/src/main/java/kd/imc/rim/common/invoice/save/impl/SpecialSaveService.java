/*
 * Copies a VAT invoice's header fields and item rows from JSON onto its invoice record, and the
 * first item's name and the remark onto the main-table record. Both setters run the inherited
 * versions first. Two amounts fall back to a second JSON key when the first one is empty. The
 * red/blue type is worked out from the stored total rather than taken from the JSON. Item rows
 * replace whatever rows the record held, and the rows that ignoreGoodsName flags are dropped.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * 增值税发票保存
 */
public class SpecialSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("buyer_account", invoiceJson.getString("buyerAccount"));
        dynamicObject.set("buyer_address_phone", invoiceJson.getString("buyerAddressPhone"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("invalid_date", invoiceJson.getString("invalidDate"));
        // An empty or absent invoiceAmount falls back to invoiceMoney.
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
            dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
        } else {
            //没有invoiceAmount时取invoiceMoney
            dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceMoney", BigDecimal.class));
        }
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_date", getObject(invoiceJson, "invoiceDate", Date.class));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        dynamicObject.set("machine_no", invoiceJson.getString("machineNo"));
        dynamicObject.set("original_invoice_code", invoiceJson.getString("originalInvoiceCode"));
        dynamicObject.set("original_invoice_no", invoiceJson.getString("originalInvoiceNo"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
        dynamicObject.set("proxy_mark", invoiceJson.getString("proxyMark"));
        dynamicObject.set("proxy_saler_name", invoiceJson.getString("proxySalerName"));
        dynamicObject.set("proxy_saler_tax_no", invoiceJson.getString("proxySalerTaxNo"));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
        dynamicObject.set("reviewer", invoiceJson.getString("reviewer"));
        dynamicObject.set("saler_account", invoiceJson.getString("salerAccount"));
        dynamicObject.set("saler_address_phone", invoiceJson.getString("salerAddressPhone"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));

        // Same fallback pattern: an empty totalTaxAmount takes taxAmount instead.
        if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        } else {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("taxAmount"));
        }
        // This JSON value is always overwritten by the sign check just below.
        dynamicObject.set("type", invoiceJson.getString("type"));

        //为负数设置红蓝票类型为红票，否则设置为蓝票
        BigDecimal total = dynamicObject.getBigDecimal("total_amount");
        // A total of zero or above gives "0"; a negative or missing total gives "1". For example,
        // -100.00 gives "1", 0 gives "0" and null gives "1".
        if (total != null && total.compareTo(BigDecimal.ZERO) >= 0) {
            dynamicObject.set("type", "0");
        } else {
            dynamicObject.set("type", "1");
        }


        //行信息
        JSONArray items = invoiceJson.getJSONArray("items");
        // When items is absent, the existing rows are left untouched; when it is present, even as
        // an empty array, the rows are rebuilt from it.
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            // Cleared first so that re-saving an existing record replaces its rows instead of
            // appending duplicates.
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                //符合忽略条件的行不保存
                boolean ignoreFlag = ignoreGoodsName(itemJson.getString("goodsName"),
                        getObject(itemJson, "num", BigDecimal.class),
                        itemJson.getString("unit"), getObject(itemJson, "unitPrice", BigDecimal.class));
                // Skipped rows are not saved, but the index i still advances.
                if (ignoreFlag) {
                    continue;
                }
                // Only index 0 sets the main goods name, so if the first row is ignored, no row
                // here sets it.
                if (i == 0) {
                    dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
                }
                DynamicObject itemObject = collection.addNew();
                itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));
                // seq takes the JSON index, not the saved row count. If rows 0, 1 and 2 arrive and
                // row 1 is ignored, the saved rows get seq 0 and 2.
                itemObject.set("seq", i);
                itemObject.set("discount_type", itemJson.getString("discountType"));
                itemObject.set("goods_code", itemJson.getString("goodsCode"));
                itemObject.set("goods_name", itemJson.getString("goodsName"));
                itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));
                itemObject.set("preferential_policy", itemJson.getString("preferentialPolicy"));
                itemObject.set("spec_model", itemJson.getString("specModel"));
                itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));
                itemObject.set("tax_rate", getObject(itemJson, "taxRate", BigDecimal.class));
                itemObject.set("unit", itemJson.getString("unit"));
                itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));
                itemObject.set("zerotaxrate_flag", itemJson.getString("zeroTaxRateFlag"));
                itemObject.set("version_no", itemJson.getString("versionNo"));
            }
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        JSONArray items = invoiceJson.getJSONArray("items");
        if (!CollectionUtils.isEmpty(items)) {
            JSONObject itemJson = items.getJSONObject(0);
            dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
        }
        dynamicObject.set("remark", invoiceJson.getString("remark"));
    }

}

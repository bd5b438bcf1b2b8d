/*
 * Maps an ordinary invoice from JSON onto its entity, including the item entry rows.
 * setInvoiceFieldValue calls the base setter, copies the header fields with fallbacks for amount
 * and tax, derives the type from the sign of the total, rebuilds the item rows, and flags a
 * purchase ticket when an item meets the zero-rate rule. setMainFieldValue only adds the main
 * goods name and the remark to the base fields. Typed values are read through the inherited
 * getObject with a target class.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class OrdinarySaveService extends InvoiceSaveService {

    private static Log logger = LogFactory.getLog(OrdinarySaveService.class);

    @Override
    public void setInvoiceFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        //基础属性
        super.setInvoiceFieldValue(invoice, dynamicObject);
        dynamicObject.set("buyer_account", invoice.getString("buyerAccount"));
        //buyerAddressPhone
        dynamicObject.set("buyer_address_phone", invoice.getString("buyerAddressPhone"));
        dynamicObject.set("buyer_name", invoice.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
        dynamicObject.set("check_code", invoice.getString("checkCode"));
        dynamicObject.set("drawer", invoice.getString("drawer"));
        dynamicObject.set("invalid_date", invoice.getString("invalidDate"));

        // 金额取值逻辑
        if(StringUtils.isNotEmpty(invoice.getString("invoiceAmount"))){
            // getObject converts the value to BigDecimal; invoiceAmount is used when it is
            // present, otherwise amount.
            dynamicObject.set("invoice_amount", getObject(invoice,"invoiceAmount",BigDecimal.class));

        }else {
            dynamicObject.set("invoice_amount", getObject(invoice,"amount",BigDecimal.class));
        }

        dynamicObject.set("invoice_code", invoice.getString("invoiceCode"));
        dynamicObject.set("invoice_date", getObject(invoice,"invoiceDate",Date.class));
        dynamicObject.set("invoice_no", invoice.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoice.getString("invoiceStatus"));
        dynamicObject.set("machine_no", invoice.getString("machineNo"));
        dynamicObject.set("original_invoice_code", invoice.getString("originalInvoiceCode"));
        dynamicObject.set("original_invoice_no", invoice.getString("originalInvoiceNo"));
        dynamicObject.set("payee", invoice.getString("payee"));
        dynamicObject.set("proxy_mark", invoice.getString("proxyMark"));
        dynamicObject.set("proxy_saler_name", invoice.getString("proxySalerName"));
        dynamicObject.set("proxy_saler_tax_no", invoice.getString("proxySalerTaxNo"));
        dynamicObject.set("remark", invoice.getString("remark"));
        dynamicObject.set("reviewer", invoice.getString("reviewer"));
        dynamicObject.set("saler_account", invoice.getString("salerAccount"));
        //salerAddressPhone
        dynamicObject.set("saler_address_phone", invoice.getString("salerAddressPhone"));
        dynamicObject.set("saler_name", invoice.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
        // total_amount is set from the raw string and then read back as a BigDecimal below to
        // decide the type.
        dynamicObject.set("total_amount", invoice.getString("totalAmount"));
        // 税额优先取totalTaxAmount，为空时取taxAmount
        if(StringUtils.isNotEmpty(invoice.getString("totalTaxAmount"))){
            dynamicObject.set("total_tax_amount", getObject(invoice,"totalTaxAmount",BigDecimal.class));
        }else {
            dynamicObject.set("total_tax_amount", getObject(invoice,"taxAmount",BigDecimal.class));
        }

        // The type taken from the JSON is always replaced by the sign check that follows.
        dynamicObject.set("type", invoice.getString("type"));
        // 按合计金额正负确定类型
        BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
        // A zero or positive total gives "0", a negative or missing total gives "1"; for example
        // -50.00 gives "1" and 0 gives "0".
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            dynamicObject.set("type", "0");
        } else {
            dynamicObject.set("type", "1");
        }

        // 收购票判断：零税率、商品编码以101开头且为个人开具
        boolean moreThanOne = false;
        // The map is built once for the whole invoice and passes the seller's tax number and name
        // under the buyer keys to VerifyUtil.isPersonInvoice.
        Map<String, Object> map = Maps.newHashMap();
        map.put("invoice_type", invoice.getLong("invoiceType"));
        map.put("buyer_tax_no", invoice.getString("salerTaxNo"));
        map.put("buyer_name", invoice.getString("salerName"));
        JSONArray items = invoice.getJSONArray("items");
        // Without an items array the entry and purchase_ticket are left unchanged; an empty array
        // clears the entry and sets purchase_ticket to "0".
        if(items!=null){
            DynamicObjectCollection entry = (DynamicObjectCollection) dynamicObject.get("items");
            // Clearing first makes the rows reflect only the current JSON, so a repeated save does
            // not add the same items again.
            entry.clear();
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);

                // The first item's name becomes main_goods_name even when that item is ignored
                // below.
                if (j == 0){
                    dynamicObject.set("main_goods_name",item.getString("goodsName"));
                }

                DynamicObject entryRow = entry.addNew();
                // The inherited ignoreGoodsName decides from the goods name, quantity, unit and
                // unit price whether this item is skipped.
                boolean ignoreIs = ignoreGoodsName(item.getString("goodsName"),getObject(item,"num",BigDecimal.class),
                        item.getString("unit"),getObject(item,"unitPrice",BigDecimal.class));
                if(ignoreIs){
                    //被忽略的明细行不填充数据
                    continue;
                }

                entryRow.set("detail_amount", getObject(item,"detailAmount",BigDecimal.class));
                // seq is the item's index in the JSON, so with item 1 ignored the filled rows
                // carry 0 and 2.
                entryRow.set("seq", j);
                entryRow.set("discount_type", item.getString("discountType"));
                entryRow.set("goods_code", item.getString("goodsCode"));
                entryRow.set("goods_name", item.getString("goodsName"));
                entryRow.set("num", getObject(item,"num",BigDecimal.class));
                entryRow.set("preferential_policy", item.getString("preferentialPolicy"));
                entryRow.set("spec_model", item.getString("specModel"));
                entryRow.set("tax_amount", getObject(item,"taxAmount",BigDecimal.class));
                entryRow.set("tax_rate", getObject(item,"taxRate",BigDecimal.class));
                entryRow.set("unit", item.getString("unit"));
                entryRow.set("unit_price", getObject(item,"unitPrice",BigDecimal.class));
                entryRow.set("zerotaxrate_flag", item.getString("zeroTaxRateFlag"));
                entryRow.set("version_no", item.getString("versionNo"));

                // The zero-rate check converts the raw rate text with BigDecimalUtil.transDecimal
                // rather than reusing the value stored above.
                BigDecimal itemTaxRate = BigDecimalUtil.transDecimal(item.getString("taxRate"));
                String goodsCode = item.getString("goodsCode");
                boolean goodsCodeTmp;
                if(StringUtils.isEmpty(goodsCode)){
                    goodsCodeTmp = true;
                }else{
                    goodsCodeTmp = !goodsCode.startsWith("101");
                }
                // The flag is set only when the rate equals zero, the goods code starts with
                // "101", and VerifyUtil.isPersonInvoice returns true for the map.
                boolean notZeroTaxRate = BigDecimal.ZERO.compareTo(itemTaxRate)!=0;
                boolean personInvoice = !VerifyUtil.isPersonInvoice(map);
                // For example taxRate "0", goodsCode "1010101" and a person invoice set
                // moreThanOne; one such item is enough to mark the whole invoice.
                if(!notZeroTaxRate&&!goodsCodeTmp&&!personInvoice){
                    moreThanOne=true;
                }
            }
            // "1" marks the invoice as a purchase ticket and "0" marks it as not one.
            dynamicObject.set("purchase_ticket", moreThanOne?"1":"0");
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        //基础属性
        super.setMainFieldValue(invoice, dynamicObject);

        //主要商品名称
        JSONArray items = invoice.getJSONArray("items");
        // Only the first item's goods name is used, and only when items is present and not empty.
        if (!CollectionUtils.isEmpty(items)){
            JSONObject item = items.getJSONObject(0);
            dynamicObject.set("main_goods_name",item.getString("goodsName"));
        }

        // Set after the base call, so it replaces any remark written there.
        dynamicObject.set("remark",invoice.getString("remark"));
    }

}

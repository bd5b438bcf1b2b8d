/*
 * Maps electronic-invoice JSON onto an invoice object on top of the inherited mapping, including
 * its line entries and a purchase-ticket flag. setInvoiceFieldValue fills the header fields and
 * classifies the invoice as normal or red by the sign of total_amount. It then rebuilds the
 * entries and, for electronic ordinary invoices, checks each line against the purchase-ticket
 * rule. setMainFieldValue sets only the main goods name and the remark. Both methods take the main
 * goods name from the first item.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class ElectricSaveService extends InvoiceSaveService {

	@Override
	public void setInvoiceFieldValue(JSONObject invoiceData, DynamicObject invoice) {
		super.setInvoiceFieldValue(invoiceData, invoice);
		invoice.set("buyer_name", invoiceData.getString("buyerName"));
		invoice.set("buyer_tax_no", invoiceData.getString("buyerTaxNo"));
		// Amounts each have two possible keys: invoiceAmount, else amount, here, and
		// totalTaxAmount, else taxAmount, below. An empty string counts as missing.
		if (StringUtils.isNotEmpty(invoiceData.getString("invoiceAmount"))) {
			invoice.set("invoice_amount", invoiceData.getBigDecimal("invoiceAmount"));
		} else {
			invoice.set("invoice_amount", invoiceData.getBigDecimal("amount"));
		}
		invoice.set("invoice_date", invoiceData.getDate("invoiceDate"));
		invoice.set("invoice_no", invoiceData.getString("invoiceNo"));
		invoice.set("invoice_status", invoiceData.getString("invoiceStatus"));
		invoice.set("drawer", invoiceData.getString("drawer"));
		invoice.set("proxy_mark", invoiceData.getString("proxyMark"));
		invoice.set("remark", invoiceData.getString("remark"));
		invoice.set("saler_name", invoiceData.getString("salerName"));
		invoice.set("saler_tax_no", invoiceData.getString("salerTaxNo"));
		invoice.set("total_amount", invoiceData.getString("totalAmount"));
		if (StringUtils.isNotEmpty(invoiceData.getString("totalTaxAmount"))) {
			invoice.set("total_tax_amount", invoiceData.getBigDecimal("totalTaxAmount"));
		} else {
			invoice.set("total_tax_amount", invoiceData.getBigDecimal("taxAmount"));
		}
		invoice.set("type", invoiceData.getString("type"));
		// non-negative total marks a normal invoice, otherwise a red one
		BigDecimal amount = invoice.getBigDecimal("total_amount");
		if (amount != null && amount.compareTo(BigDecimal.ZERO) >= 0) {
			invoice.set("type", "0");
		} else {
			invoice.set("type", "1");
		}
		boolean purchaseTicket = false;
		// Built once before the loop and reused for every item's person check. It passes the
		// seller's tax number and name under the buyer keys.
		Map<String, Object> queryParam = Maps.newHashMap();
		Long invoiceType = invoiceData.getLong("invoiceType");
		queryParam.put("invoice_type", invoiceType);
		queryParam.put("buyer_tax_no", invoiceData.getString("salerTaxNo"));
		queryParam.put("buyer_name", invoiceData.getString("salerName"));
		JSONArray invoiceItemArray = invoiceData.getJSONArray("items");
		if (invoiceItemArray != null) {
			DynamicObjectCollection invoiceItems = (DynamicObjectCollection) invoice.get("items");
			invoiceItems.clear();
			for (int i = 0; i < invoiceItemArray.size(); i++) {
				JSONObject invoiceItemData = invoiceItemArray.getJSONObject(i);
				// Only the first item supplies the invoice's main goods name.
				if (i == 0) {
					invoice.set("main_goods_name", invoiceItemData.getString("goodsName"));
				}
				DynamicObject item = invoiceItems.addNew();
				item.set("detail_amount", invoiceItemData.getBigDecimal("detailAmount"));
				item.set("discount_type", invoiceItemData.getString("discountType"));
				item.set("goods_code", invoiceItemData.getString("goodsCode"));
				// seq is the zero-based position in the array, not a value from the payload.
				item.set("seq", i);
				item.set("goods_name", invoiceItemData.getString("goodsName"));
				item.set("num", invoiceItemData.getBigDecimal("num"));
				item.set("preferential_policy", invoiceItemData.getString("preferentialPolicy"));
				item.set("spec_model", invoiceItemData.getString("specModel"));
				try {
					item.set("tax_amount", invoiceItemData.getBigDecimal("taxAmount"));
					item.set("tax_rate", invoiceItemData.getBigDecimal("taxRate"));
				} catch (Exception e) {
				}

				item.set("unit", invoiceItemData.getString("unit"));
				String unitPrice = invoiceItemData.getString("unitPrice");
				// unit prices longer than 11 characters are cut to 11
				if (StringUtils.isNotEmpty(unitPrice) && unitPrice.length() > 11) {
					item.set("unit_price", BigDecimalUtil.transDecimal(unitPrice.substring(0, 11)));
				} else {
					item.set("unit_price", BigDecimalUtil.transDecimal(invoiceItemData.get("unitPrice")));
				}
				item.set("zerotaxrate_flag", invoiceItemData.getString("zeroTaxRateFlag"));
				String versionNo = invoiceItemData.getString("versionNo");
				item.set("version_no", versionNo);
				// purchase ticket: zero tax rate, goods code starting with "101" and a personal invoice
				if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
					boolean commodityFlag = false;
					String goodsCode = invoiceItemData.getString("goodsCode");
					if (StringUtils.isEmpty(goodsCode)) {
						commodityFlag = true;
					} else if (goodsCode.startsWith("101")) {
						commodityFlag = false;
					} else {
						commodityFlag = true;
					}
					BigDecimal taxRate = BigDecimalUtil.transDecimal(invoiceItemData.getString("taxRate"));
					boolean goodsFlag = BigDecimal.ZERO.compareTo(taxRate) != 0;
					boolean verifyPerson = !VerifyUtil.isPersonInvoice(queryParam);
					if (!goodsFlag && !commodityFlag && !verifyPerson) {
						purchaseTicket = true;
					}
				}

			}
			// The flag is written only when an items array is present. For any type other than
			// ELECTRIC_ORDINARY it is always "0".
			invoice.set("purchase_ticket", purchaseTicket ? "1" : "0");
		}
	}


	@Override
	public void setMainFieldValue(JSONObject invoiceData, DynamicObject invoice) {
		super.setMainFieldValue(invoiceData, invoice);
		JSONArray jsonArray = invoiceData.getJSONArray("items");
		// An empty or missing items array leaves main_goods_name untouched.
		if (!CollectionUtils.isEmpty(jsonArray)) {
			JSONObject invoiceItemData = jsonArray.getJSONObject(0);
			invoice.set("main_goods_name", invoiceItemData.getString("goodsName"));
		}
		invoice.set("remark", invoiceData.getString("remark"));
	}

}

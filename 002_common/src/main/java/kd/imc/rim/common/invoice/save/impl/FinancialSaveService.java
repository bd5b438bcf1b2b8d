/*
 * Maps bill JSON with payer and invoicing parties, charge lines and nested auxiliary lines onto an
 * invoice object, and finds or creates that object for the current tenant. getInvoiceDynamicObject
 * matches on tenant, invoice code and invoice number. It reloads a match in full, or creates a new
 * object stamped with the tenant and a serial number. setInvoiceFieldValue adds the header fields
 * and rebuilds both entry collections after the inherited mapping. setMainFieldValue re-applies
 * the code, number and date that form the lookup key.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class FinancialSaveService extends InvoiceSaveService {
	@Override
	public void setInvoiceFieldValue(JSONObject invoiceData, DynamicObject invoice) {
		super.setInvoiceFieldValue(invoiceData, invoice);
		invoice.set("invoice_name", invoiceData.getString("invoiceName"));
		invoice.set("invoice_code", invoiceData.getString("invoiceCode"));
		invoice.set("invoice_no", invoiceData.getString("invoiceNo"));
		invoice.set("check_code", invoiceData.getString("checkCode"));
		invoice.set("invoice_date", invoiceData.getDate("invoiceDate"));
		invoice.set("invoice_time", invoiceData.getDate("invoiceTime"));
		invoice.set("total_amount", invoiceData.getBigDecimal("totalAmount"));
		invoice.set("invoicing_party_code", invoiceData.getString("invoicingPartyCode"));
		invoice.set("invoicing_party_name", invoiceData.getString("invoicingPartyName"));
		invoice.set("payer_party_type", invoiceData.getString("payerPartyType"));
		invoice.set("biz_code", invoiceData.getString("bizCode"));
		invoice.set("remark", invoiceData.getString("remark"));
		invoice.set("payer_party_code", invoiceData.getString("payerPartyCode"));
		invoice.set("payer_party_name", invoiceData.getString("payerPartyName"));
		invoice.set("pay_mode", invoiceData.getString("payMode"));
		// checker goes through the inherited subString with a limit of 20; every other header
		// string is stored as received.
		invoice.set("checker", subString(invoiceData.getString("checker"), 20));
		invoice.set("handling_person", invoiceData.getString("handlingPerson"));
		invoice.set("related_invoice_code", invoiceData.getString("relatedInvoiceCode"));
		invoice.set("related_invoice_no", invoiceData.getString("relatedInvoiceNo"));
		JSONArray invoiceItemArray = invoiceData.getJSONArray("items");
		if (invoiceItemArray != null) {
			DynamicObjectCollection invoiceItems = (DynamicObjectCollection) invoice.get("items");
			// Both collections are cleared together because auxiliary rows are stored flat on the
			// invoice, not under their item. Clearing only items would leave old auxiliary rows on
			// a reloaded invoice.
			invoiceItems.clear();
			((DynamicObjectCollection) invoice.get("auxiliaryItems")).clear();
			for (int i = 0; i < invoiceItemArray.size(); i++) {
				JSONObject invoiceItemData = invoiceItemArray.getJSONObject(i);
				DynamicObject item = invoiceItems.addNew();
				item.set("item_code", invoiceItemData.getString("itemCode"));
				item.set("item_name", invoiceItemData.getString("itemName"));
				// Quantity, standard and amount are converted with transDecimal from their string
				// form, while code, name, unit and remark stay strings.
				item.set("item_quantity", BigDecimalUtil.transDecimal(invoiceItemData.getString("itemQuantity")));
				item.set("item_unit", invoiceItemData.getString("itemUnit"));
				item.set("item_std", BigDecimalUtil.transDecimal(invoiceItemData.getString("itemStd")));
				item.set("item_amount", BigDecimalUtil.transDecimal(invoiceItemData.getString("itemAmount")));
				item.set("item_remark", invoiceItemData.getString("itemRemark"));
				// Auxiliary lines from every item are appended, in order, to the one invoice-level
				// collection. A missing or empty array adds nothing for that item.
				JSONArray auxiliaryItemArray = invoiceItemData.getJSONArray("auxiliaryItems");
				if (auxiliaryItemArray != null && auxiliaryItemArray.size() > 0) {
					DynamicObjectCollection auxiliaryItems = (DynamicObjectCollection) invoice.get("auxiliaryItems");
					for (int j = 0; j < auxiliaryItemArray.size(); j++) {
						JSONObject auxiliaryItemData = auxiliaryItemArray.getJSONObject(j);
						DynamicObject auxiliaryItem = auxiliaryItems.addNew();
						auxiliaryItem.set("aux_item_related_code", auxiliaryItemData.getString("auxItemRelatedCode"));
						auxiliaryItem.set("aux_item_related_name", auxiliaryItemData.getString("auxItemRelatedName"));
						auxiliaryItem.set("aux_item_code", auxiliaryItemData.getString("auxItemCode"));
						auxiliaryItem.set("aux_item_name", auxiliaryItemData.getString("auxItemName"));
						auxiliaryItem.set("aux_item_quantity", BigDecimalUtil.transDecimal(auxiliaryItemData.getString("auxItemQuantity")));
						auxiliaryItem.set("aux_item_unit", auxiliaryItemData.getString("auxItemUnit"));
						// Unlike the auxiliary quantity and amount, aux_item_std is stored as the
						// raw string, whereas item_std above is converted to a decimal.
						auxiliaryItem.set("aux_item_std", auxiliaryItemData.getString("auxItemStd"));
						auxiliaryItem.set("aux_item_amount", BigDecimalUtil.transDecimal(auxiliaryItemData.getString("auxItemAmount")));
						auxiliaryItem.set("aux_item_remark", auxiliaryItemData.getString("auxItemRemark"));
					}
				}
			}
		}
	}

	@Override
	public void setMainFieldValue(JSONObject invoiceData, DynamicObject invoice) {
		super.setMainFieldValue(invoiceData, invoice);
		invoice.set("invoice_code", invoiceData.getString("invoiceCode"));
		invoice.set("invoice_no", invoiceData.getString("invoiceNo"));
		invoice.set("invoice_date", invoiceData.getDate("invoiceDate"));
	}

	@Override
	public DynamicObject getInvoiceDynamicObject(JSONObject invoiceData) {
		String invoiceEntity = InputInvoiceTypeEnum.getEntity(invoiceType);

		// look up an existing invoice of this tenant by invoice code and number
		String tenantno = TenantUtils.getTenantNo();
		QFilter tenantnoFilter = new QFilter("tenant_no", "=", tenantno);
		// The match key is the code and number pair plus the tenant. These are the same fields
		// setMainFieldValue writes, so a saved invoice can be found again by the same payload.
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceData.getString("invoiceCode"));
		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceData.getString("invoiceNo"));
		DynamicObject queryDo = QueryServiceHelper.queryOne(invoiceEntity, "id", new QFilter[]{tenantnoFilter, invoiceCodeFilter, invoiceNoFilter});

		DynamicObject invoice = null;
		if (null == queryDo) {
			invoice = BusinessDataServiceHelper.newDynamicObject(invoiceEntity);
			invoice.set("tenant_no", tenantno);
			// Only new invoices get a tenant number and serial number here; a reloaded one keeps
			// its stored values.
			setSerialNo(invoiceData, invoice);
		} else {
			// queryOne returns only the id, so the full object is loaded before
			// setInvoiceFieldValue rebuilds its collections.
			invoice = BusinessDataServiceHelper.loadSingle(queryDo.get("id"), invoiceEntity);
		}
		return invoice;
	}

}

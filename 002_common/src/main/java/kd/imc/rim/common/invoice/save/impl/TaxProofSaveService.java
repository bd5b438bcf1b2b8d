/*
 * Saves a tax payment proof. The record is matched on tenant, proof number and tax authority name,
 * and the proof number also serves as the main-table invoice number and as the bill number. The
 * field setters run the inherited versions first and then add the proof fields.
 * getInvoiceDynamicObject either loads the matching record by id or creates a new one carrying the
 * tenant and a serial number.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 完税凭证保存
 */
public class TaxProofSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);

        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("tax_authority_name", invoiceJson.getString("taxAuthorityName"));
        dynamicObject.set("tax_paid_proof_no", invoiceJson.getString("taxPaidProofNo"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);

        // The proof has no invoice number of its own, so its proof number fills invoice_no.
        dynamicObject.set("invoice_no", invoiceJson.getString("taxPaidProofNo"));

    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // Despite the variable names, the lookup keys are the proof number and the tax authority
        // name.
        QFilter invoiceCodeFilter = new QFilter("tax_paid_proof_no", "=", invoiceJson.getString("taxPaidProofNo"));
        QFilter invoiceNoFilter = new QFilter("tax_authority_name", "=", invoiceJson.getString("taxAuthorityName"));

        // All three filters must match, so the same proof number under a different authority name
        // leads to a new record.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter});

        DynamicObject invoiceDynamicObject = null;
        // A new record gets the tenant and a serial number; a found record is loaded in full by
        // id.
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        // The bill number is the proof number, the same value stored in invoice_no.
        return invoiceJson.getString("taxPaidProofNo");
    }
}

/*
 * Fills a general invoice entity from a JSON invoice and, for road-and-bridge toll invoices, finds
 * or creates the record to fill. Both setter methods first delegate to the base InvoiceSaveService
 * and then write this type's own fields, so a value set here replaces what the base setter wrote
 * for the same field. getInvoiceDynamicObject relies on the inherited invoiceType field and, for
 * any type other than ROAD_BRIDGE, defers to the base lookup.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

public class GeneralSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        //基础属性
        super.setInvoiceFieldValue(invoice, dynamicObject);
        dynamicObject.set("buyer_name", invoice.getString("buyerName"));
        // The buyer tax number goes through the inherited subString with a limit of 20 in both
        // setters here, so the full path and the main-field path store the same value.
        dynamicObject.set("buyer_tax_no", subString(invoice.getString("buyerTaxNo"), 20));
        dynamicObject.set("check_code", invoice.getString("checkCode"));
        dynamicObject.set("drawer", invoice.getString("drawer"));
        dynamicObject.set("entrance", invoice.getString("entrance"));
        dynamicObject.set("exit", invoice.getString("exit"));
        dynamicObject.set("invoice_code", invoice.getString("invoiceCode"));
        dynamicObject.set("invoice_date", invoice.getDate("invoiceDate"));
        dynamicObject.set("invoice_no", invoice.getString("invoiceNo"));
        dynamicObject.set("payee", invoice.getString("payee"));
        dynamicObject.set("place", invoice.getString("place"));
        dynamicObject.set("remark", invoice.getString("remark"));
        dynamicObject.set("reviewer", invoice.getString("reviewer"));
        dynamicObject.set("saler_name", invoice.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
        dynamicObject.set("time", invoice.getString("time"));
        // fastjson reads the amounts as BigDecimal; a missing key stores null.
        dynamicObject.set("total_amount", invoice.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
    }

    @Override
    public void setMainFieldValue(JSONObject invoice, DynamicObject dynamicObject) {
        //基础属性
        super.setMainFieldValue(invoice, dynamicObject);
        //回写特殊字段
        dynamicObject.set("buyer_tax_no", subString(invoice.getString("buyerTaxNo"), 20));
    }

    /**
     * 获取发票记录，通行费发票按发票代码或出口及发票号码查找
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject source) {
        // Only ROAD_BRIDGE invoices use the lookup below; the comparison reads the inherited
        // invoiceType, which must be set before this call.
        if(! InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)){
            return super.getInvoiceDynamicObject(source);
        }
        String entityId=InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo= TenantUtils.getTenantNo();
        QFilter tenantNoQFId = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoQFId = new QFilter("invoice_no", "=", source.getString("invoiceNo"));
        QFilter invoiceCodeQFId=null;
        // The second key prefers invoiceCode and falls back to exit when the code is empty; for
        // example invoiceCode "" and exit "E1" give the filter exit = "E1", alongside the tenant
        // and invoice number filters.
        if(StringUtils.isNotEmpty(source.getString("invoiceCode"))){
            invoiceCodeQFId= new QFilter("invoice_code", "=", source.getString("invoiceCode"));
        }else if(StringUtils.isNotEmpty(source.getString("exit"))){
            invoiceCodeQFId= new QFilter("exit", "=", source.getString("exit"));
        }
        DynamicObject _id = QueryServiceHelper.queryOne(entityId, "id",
                new QFilter[]{tenantNoQFId, invoiceCodeQFId, invoiceNoQFId});
        DynamicObject invoiceObj = null;
        // No match means a new, unsaved record seeded with tenant, code and number; the exit value
        // is not written at this point.
        if(null == _id){
            invoiceObj =BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceObj.set("tenant_no", tenantNo);
            invoiceObj.set("invoice_code", source.getString("invoiceCode"));
            invoiceObj.set("invoice_no", source.getString("invoiceNo"));
            setSerialNo(source,invoiceObj);
        }else{
            // A match is loaded in full by its id, because queryOne fetched only the id column.
            invoiceObj=BusinessDataServiceHelper.loadSingle(_id.get("id"),entityId);
        }
        return invoiceObj;
    }
}

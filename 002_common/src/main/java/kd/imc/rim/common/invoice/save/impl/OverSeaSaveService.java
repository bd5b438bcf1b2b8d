/*
 * Maps an overseas invoice's JSON onto its invoice record and main-table record, and finds or
 * creates the stored record to fill. getInvoiceDynamicObject matches on tenant, invoice number
 * and, when a date is given, the calendar day of the invoice date. If nothing matches, it creates
 * a new record with the tenant and a serial number. The two field setters run the inherited
 * versions first and then write their own values on top.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 境外发票保存
 */
public class OverSeaSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        // Provisional currency name from the JSON; it is replaced below whenever a positive
        // currency id is given.
        dynamicObject.set("currency_name",invoiceJson.getString("currencyName"));
        dynamicObject.set("invoice_no",invoiceJson.getString("invoiceNo"));
        dynamicObject.set("total_amount",invoiceJson.getString("totalAmount"));
        dynamicObject.set("invoice_date",invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("due_date",invoiceJson.getDate("dueDate"));
        // Only an id above zero counts as a chosen currency; otherwise currencyid is left as it
        // was and the JSON name stays.
        Long currencyId = BigDecimalUtil.transDecimal(invoiceJson.getString("currencyId")).longValue();
        if (currencyId > 0) {
            dynamicObject.set("currencyid", currencyId);
            // The stored currency name wins over the one sent in the JSON.
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            dynamicObject.set("currency_name", currency.get("name"));
        }
    }
    @Override
    public void setMainFieldValue(JSONObject invoiceJson,DynamicObject dynamicObject){
        super.setMainFieldValue(invoiceJson,dynamicObject);
        dynamicObject.set("total_amount",invoiceJson.getString("totalAmount"));
        dynamicObject.set("invoice_no",invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_code","");
        dynamicObject.set("invoice_date",invoiceJson.getDate("invoiceDate"));
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        String invoiceNo = invoiceJson.getString("invoiceNo");
        Date invoiceDate = invoiceJson.getDate("invoiceDate");
        QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);
        QFilter filter2 = null;
        // Without a date the day filter stays null and the match rests on tenant and number. With
        // a date, the time is cut off and the range covers that whole day. So a date at 15:30
        // matches stored dates from the day's start up to, but not including, the next day's
        // start.
        if (invoiceDate != null) {
            invoiceDate = DateUtils.trunc(invoiceDate);
            filter2 = new QFilter("invoice_date", ">=", invoiceDate);
            filter2.and(new QFilter("invoice_date", "<", DateUtils.addDay(invoiceDate, 1)));
        }

        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, filter1, filter2});

        DynamicObject invoiceDynamicObject = null;
        // A new record gets the tenant number and a serial number here; a found record is loaded
        // in full by id, so values not written later are kept.
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);

            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

}

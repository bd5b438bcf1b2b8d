/*
 * Saves air e-ticket itinerary invoices by extending InvoiceSaveService with the fields of that
 * ticket type. Several values arrive under one of two JSON keys, so each method falls back from
 * eticketNo to electronicTicketNum, and from customerIdNo to customerIdentityNum, when the first
 * is null or empty. getInvoiceDynamicObject finds an existing record by tenant, ticket number,
 * print number and customer id, or builds a new one. setInvoiceFieldValue and setMainFieldValue
 * then fill that object on top of the base class's values. Because the lookup and the stored
 * columns use the same fallbacks, a ticket sent under either key name maps to the same record.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

public class AirSaveService extends InvoiceSaveService {
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Base fields are set first, so the assignments below win for any column both write.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);

        dynamicObject.set("agent_code", invoiceJson.getString("agentCode"));
        dynamicObject.set("air_num", invoiceJson.getString("airNum"));
        dynamicObject.set("air_time", invoiceJson.getString("airTime"));
        dynamicObject.set("airport_construction_fee", invoiceJson.getBigDecimal("airportConstructionFee"));
        dynamicObject.set("carrier", invoiceJson.getString("carrier"));
        // 证件类型与一个字段没法对上，故在此与customerIdentityNum做兼容
        String customerIdNo = invoiceJson.getString("customerIdNo");
        String customerIdentityNum = invoiceJson.getString("customerIdentityNum");
        // isEmpty treats null and "" alike. With customerIdNo "" and customerIdentityNum "A1",
        // "A1" is stored; if customerIdNo is empty, the second value is stored even when it is
        // null.
        String customer_id_no = StringUtils.isEmpty(customerIdNo) ? customerIdentityNum : customerIdNo;
        dynamicObject.set("customer_id_no", customer_id_no);
        dynamicObject.set("customer_name", invoiceJson.getString("customerName"));
        dynamicObject.set("destination", invoiceJson.getString("destination"));
        dynamicObject.set("endorsement", invoiceJson.getString("endorsement"));
        // 客票号码与使用电子客票号码与一个字段没法对上，故在此与electronicTicketNum做兼容
        String eticketNo = invoiceJson.getString("eticketNo");
        String electronicTicketNum = invoiceJson.getString("electronicTicketNum");
        String eticket_no = StringUtils.isEmpty(eticketNo) ? electronicTicketNum : eticketNo;
        dynamicObject.set("eticket_no", eticket_no);
        dynamicObject.set("filling_unit", invoiceJson.getString("fillingUnit"));
        dynamicObject.set("flight_num", invoiceJson.getString("flightNum"));
        dynamicObject.set("fuel_surcharge", invoiceJson.getBigDecimal("fuelSurcharge"));
        dynamicObject.set("insurance_premium", invoiceJson.getBigDecimal("insurancePremium"));
        dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("invoiceAmount"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        // issue_date has no JSON key of its own and takes the invoice date as well.
        dynamicObject.set("issue_date", invoiceJson.getDate("invoiceDate"));
        // 电子客票其他税与其他数据不在一个字段，在此做兼容
        BigDecimal otherTotalTaxAmount = invoiceJson.getBigDecimal("otherTotalTaxAmount");
        BigDecimal otherAmount = invoiceJson.getBigDecimal("otherAmount");
        // Only null triggers the fallback, so an otherAmount of 0 is kept even when
        // otherTotalTaxAmount is set.
        BigDecimal other_amount = otherAmount == null ? otherTotalTaxAmount : otherAmount;
        dynamicObject.set("other_amount", other_amount);
        dynamicObject.set("place_of_departure", invoiceJson.getString("placeOfDeparture"));
        dynamicObject.set("print_num", invoiceJson.getString("printNum"));
        dynamicObject.set("seat_grade", invoiceJson.getString("seatGrade"));
        dynamicObject.set("tax_rate", invoiceJson.getBigDecimal("taxRate"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));

        dynamicObject.set("international_flag", invoiceJson.getString("internationalFlag"));
        // Defaults apply only while the column is still empty, so a record loaded for update keeps
        // its earlier deduction_flag and transport_deduction.
        if (StringUtils.isEmpty(dynamicObject.getString("deduction_flag"))) {
            dynamicObject.set("deduction_flag", "1");
        }
        if (StringUtils.isEmpty(dynamicObject.getString("transport_deduction"))) {
            dynamicObject.set("transport_deduction",  "0");
        }
        // 变更标记
        dynamicObject.set("ticket_changes", invoiceJson.getString("ticketChanges"));

        // A missing items key leaves existing entries untouched. A present array, even an empty
        // one, clears them and rebuilds one entry per element, in order.
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("items");
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                itemObject.set("entry_flight_num", itemJson.getString("entryFlightNum"));
                itemObject.set("entry_departure", itemJson.getString("entryDeparture"));
                itemObject.set("entry_destination", itemJson.getString("entryDestination"));
                itemObject.set("entry_seat_grade", itemJson.getString("entrySeatGrade"));
                itemObject.set("entry_carrier", itemJson.getString("entryCarrier"));
                itemObject.set("entry_date", itemJson.getDate("entryDate"));
                itemObject.set("entry_time", itemJson.getString("entryTime"));
            }
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        // 客票号码与使用电子客票号码与一个字段没法对上，故在此与electronicTicketNum做兼容
        String eticketNo = invoiceJson.getString("eticketNo");
        String electronicTicketNum = invoiceJson.getString("electronicTicketNum");
        String eticket_no = StringUtils.isEmpty(eticketNo) ? electronicTicketNum : eticketNo;
        // invoice_no takes the same fallback ticket number that is stored in eticket_no and read
        // by getBillNo.
        dynamicObject.set("invoice_no", eticket_no);
        // 无发票代码，直接存空
        dynamicObject.set("invoice_code", "");
        dynamicObject.set("international_flag", invoiceJson.getString("internationalFlag"));
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {

        // invoiceType is inherited state, so it must already be set on this instance; it picks the
        // entity to query and to create.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);

        String tenantNo = TenantUtils.getTenantNo();
        String printNum = invoiceJson.getString("printNum");

        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // 此处的电子客票号码与electronicTicketNum做了兼容
        String eticketNo = invoiceJson.getString("eticketNo");
        String electronicTicketNum = invoiceJson.getString("electronicTicketNum");
        String eticket_no = StringUtils.isEmpty(eticketNo) ? electronicTicketNum : eticketNo;
        QFilter filter1 = new QFilter("eticket_no", "=", eticket_no);
        // A null print number is matched as "", while the ticket number and customer id go into
        // their filters as computed, possibly null.
        QFilter filter2 = new QFilter("print_num", "=", printNum == null ? "" : printNum);
        // 证件类型也与一个字段没法对上，故在此与customerIdentityNum做兼容
        String customerIdNo = invoiceJson.getString("customerIdNo");
        String customerIdentityNum = invoiceJson.getString("customerIdentityNum");
        String customer_id_no = StringUtils.isEmpty(customerIdNo) ?customerIdentityNum : customerIdNo;
        QFilter filter3 = new QFilter("customer_id_no", "=", customer_id_no);

        // All four filters apply together. With no match a new object is built; otherwise the
        // matched id is loaded in full so it can be updated.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, filter1, filter2, filter3});

        DynamicObject invoiceDynamicObject = null;
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            // A new record gets only the tenant and a serial number here; nothing else is filled
            // in by this method.
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        // Passes eticketNo before electronicTicketNum, the same pair the other methods fall back
        // between.
        return getJSONValue(invoiceJson, String.class, "eticketNo", "electronicTicketNum");
    }
}

/*
 * Maps customs payment-document JSON onto a platform invoice object, and finds or creates that
 * object for the current tenant. getInvoiceDynamicObject looks for an existing record by tenant
 * and declaration number and loads it in full when found; otherwise it builds a new one stamped
 * with the tenant and a serial number. setInvoiceFieldValue and setMainFieldValue each run the
 * inherited mapping first and then overwrite fields from this document's own keys. Many of those
 * fields can arrive under several alternative names, which are passed together to getJSONValue.
 * getBillNo takes the bill number from the first two of the number keys.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class CustomSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceData, DynamicObject invoice) {
        super.setInvoiceFieldValue(invoiceData, invoice);
        // Each getJSONValue call lists the keys one field may arrive under. The lookup in
        // getInvoiceDynamicObject filters custom_declaration_no with this same key list, so the
        // two must stay in step or a saved invoice will not be found again.
        invoice.set("custom_declaration_no", getJSONValue(invoiceData, String.class, "invoiceNo", "jkshm", "customDeclarationNo"));
        invoice.set("invoice_date", getJSONValue(invoiceData, Date.class, "invoiceDate", "tfrq"));
        invoice.set("dept_name", getJSONValue(invoiceData, String.class, "buyerName", "jkdwmc1", "deptName"));
        invoice.set("dept_tax_no", getJSONValue(invoiceData, String.class, "buyerTaxNo", "jkdwsh1", "deptTaxNo"));
        invoice.set("total_tax_amount", getJSONValue(invoiceData, BigDecimal.class, "totalTaxAmount", "skje", "totalAmount"));
        // These four fields are read under a single key only, as are deal_goods_no, port_code and
        // customs_name below.
        invoice.set("second_dept_name", invoiceData.getString("secondDeptName"));
        invoice.set("second_dept_tax_no", invoiceData.getString("secondDeptTaxNo"));
        invoice.set("dept_account", invoiceData.getString("deptAccount"));
        invoice.set("dept_bank", invoiceData.getString("deptBank"));
        invoice.set("get_office", getJSONValue(invoiceData, String.class, "srjg", "getOffice"));
        invoice.set("apply_dept_no", getJSONValue(invoiceData, String.class, "sqdwbm", "applyDeptNo"));
        invoice.set("declare_no", getJSONValue(invoiceData, String.class, "bgdbh", "declareNo"));
        invoice.set("mode_trade", getJSONValue(invoiceData, String.class, "myfs", "modeTrade"));
        invoice.set("budget_account_code", getJSONValue(invoiceData, String.class, "yskmdm", "budgetAccountCode"));
        invoice.set("code_collection_treasury", getJSONValue(invoiceData, String.class, "skgkdm", "codeCollectionTreasury"));
        invoice.set("contract_no", getJSONValue(invoiceData, String.class, "hth", "contractNo"));
        invoice.set("trans_tool_no", getJSONValue(invoiceData, String.class, "ysgj", "transToolNo"));
        invoice.set("pay_limit_date", getJSONValue(invoiceData, String.class, "jkqx", "payLimitDate"));
        invoice.set("delivery_no", getJSONValue(invoiceData, String.class, "tydh", "deliveryNo"));
        invoice.set("deal_goods_no", invoiceData.getString("dealGoodsNo"));
        invoice.set("port_code", invoiceData.getString("portCode"));
        invoice.set("customs_name", invoiceData.getString("customsName"));
        invoice.set("data_source", getJSONValue(invoiceData, String.class, "sjly", "dataSource"));
        // Entries are rebuilt only when the payload carries an items array; without one, entries
        // already on a loaded invoice are left as they are.
        JSONArray invoiceItemArray = invoiceData.getJSONArray("items");
        if (invoiceItemArray != null) {
            DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
            // Clearing before adding stops a reloaded invoice from holding its old lines next to
            // the new ones.
            invoiceItems.clear();
            for (int i = 0; i < invoiceItemArray.size(); i++) {
                JSONObject invoiceItemData = invoiceItemArray.getJSONObject(i);
                DynamicObject item = invoiceItems.addNew();
                // seq is read as a decimal from xh or orderNumber rather than taken from the loop
                // index.
                item.set("seq", getJSONValue(invoiceItemData, BigDecimal.class, "xh", "orderNumber"));
                item.set("taxno_info", getJSONValue(invoiceItemData, String.class, "shxx", "taxNumberInformation"));
                item.set("goods_name", getJSONValue(invoiceItemData, String.class, "hwmc", "goodsName"));
                item.set("unit_price", getJSONValue(invoiceItemData, BigDecimal.class, "wsjg", "unitPrice"));
                item.set("num", getJSONValue(invoiceItemData, BigDecimal.class, "sl", "num"));
                item.set("unit", getJSONValue(invoiceItemData, String.class, "dw", "unit"));
                item.set("tax_rate", getJSONValue(invoiceItemData, BigDecimal.class, "slv", "taxRate"));
                // The entry tax amount can come from skje, which is the same key used as a
                // fallback for the header's total_tax_amount.
                item.set("tax_amount", getJSONValue(invoiceItemData, BigDecimal.class, "skje", "taxAmount"));
                item.set("item_source", invoiceItemData.getString("dataSource"));
            }
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceData, DynamicObject invoice) {
        super.setMainFieldValue(invoiceData, invoice);
        // The header number falls back in order: invoiceNo, then jkshm, then customDeclarationNo,
        // which is stored even if it is null. A blank string counts as absent at each step.
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceNo"))) {
            invoice.set("invoice_no", invoiceData.getString("invoiceNo"));
        } else if (StringUtils.isNotEmpty(invoiceData.getString("jkshm"))) {
            invoice.set("invoice_no", invoiceData.getString("jkshm"));
        } else {
            invoice.set("invoice_no", invoiceData.getString("customDeclarationNo"));
        }
        // invoiceDate is tested as a string, so an empty value falls through to tfrq.
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceDate"))) {
            invoice.set("invoice_date", invoiceData.getDate("invoiceDate"));
        } else {
            invoice.set("invoice_date", invoiceData.getDate("tfrq"));
        }
        if (StringUtils.isNotEmpty(invoiceData.getString("buyerName"))) {
            invoice.set("buyer_name", invoiceData.getString("buyerName"));
        } else if (StringUtils.isNotEmpty(invoiceData.getString("jkdwmc1"))) {
            invoice.set("buyer_name", invoiceData.getString("jkdwmc1"));
        } else {
            invoice.set("buyer_name", invoiceData.getString("deptName"));
        }
        if (StringUtils.isNotEmpty(invoiceData.getString("buyerTaxNo"))) {
            invoice.set("buyer_tax_no", invoiceData.getString("buyerTaxNo"));
        } else if (StringUtils.isNotEmpty(invoiceData.getString("jkdwsh1"))) {
            invoice.set("buyer_tax_no", invoiceData.getString("jkdwsh1"));
        } else {
            invoice.set("buyer_tax_no", invoiceData.getString("deptTaxNo"));
        }
        // compareTo returns 0 only when the current value is zero, so skje is used only if
        // total_tax_amount converts to zero at this point. For example, a held 0.00 is replaced by
        // skje, while a held 35.00 is kept.
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"))) == BigDecimal.ZERO.intValue()) {
            invoice.set("total_tax_amount", invoiceData.getString("skje"));
        }
        // A non-empty totalAmount wins over both the held value and skje because it is applied
        // last. For example, skje "35" with totalAmount "40" leaves 40.
        if (StringUtils.isNotEmpty(invoiceData.getString("totalAmount"))) {
            invoice.set("total_tax_amount", invoiceData.getString("totalAmount"));
        }
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceData) {

        // invoiceType is inherited state; it selects the entity that is both queried and created.
        String invoiceEntity = InputInvoiceTypeEnum.getEntity(invoiceType);

        // look up an existing invoice of this tenant by its declaration number
        String tenantno = TenantUtils.getTenantNo();
        QFilter tenantnoFilter = new QFilter("tenant_no", "=", tenantno);
        QFilter customDeclarationNoFindFilter = new QFilter("custom_declaration_no", "=", getJSONValue(invoiceData, String.class, "invoiceNo", "jkshm", "customDeclarationNo"));
        // queryOne fetches only the id, so a match is reloaded in full below before it is
        // returned.
        DynamicObject queryDo = QueryServiceHelper.queryOne(invoiceEntity, "id", new QFilter[]{tenantnoFilter, customDeclarationNoFindFilter});

        DynamicObject invoice = null;
        if (null == queryDo) {
            invoice = BusinessDataServiceHelper.newDynamicObject(invoiceEntity);
            invoice.set("tenant_no", tenantno);
            // Only new invoices receive a serial number; an existing one keeps its own.
            setSerialNo(invoiceData, invoice);
        } else {
            invoice = BusinessDataServiceHelper.loadSingle(queryDo.get("id"), invoiceEntity);
        }
        return invoice;
    }

    @Override
    public String getBillNo(JSONObject invoiceData) {
        // Unlike invoice_no in setMainFieldValue, there is no customDeclarationNo fallback here,
        // so a payload carrying only that key yields a null bill number.
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceNo"))) {
            return invoiceData.getString("invoiceNo");
        }
        return invoiceData.getString("jkshm");
    }

}

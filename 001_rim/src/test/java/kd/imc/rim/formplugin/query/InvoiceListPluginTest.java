/*
 * Drives the ticket-pool invoice list, opened with the license and invoice list plugins. A seeded
 * invoice is selected, given voucher data through the add_vouch child form, and then deleted after
 * confirmation. The seed links invoice 501 and ordinary-invoice record 601 through serial number
 * S001. The delete reaches both records through that shared serial number.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DateUtils;
import standin.Host;
import standin.Store;

/** J26：全票池列表（票池查询不受许可控制）——选中发票维护入账信息、删除。 */
class InvoiceListPluginTest {

    @Test
    void vouchAndDeleteSelectedInvoices() {
        Host.reset();
        Host.context(JSON.parseObject("{\"tenant\": \"t1\", \"user\": 1001, \"org\": 1}"));
        // Both records start with delete "1", and the invoice starts with expense_status 60; the
        // assertions below compare against these starting values.
        Host.seed(JSON.parseObject("{\"bos_org\": [{\"id\": 1, \"name\": \"测试组织\"}],"
            + "\"rim_invoice\": [{\"id\": 501, \"serial_no\": \"S001\", \"tenant_no\": \"t1\", \"org\": 1, \"invoice_type\":"
            + " {\"_entity\": \"bd_invoicetype\", \"id\": 961634333825754112}, \"expense_status\": \"60\", \"delete\": \"1\"}],"
            + "\"rim_inv_ordinary\": [{\"id\": 601, \"serial_no\": \"S001\", \"tenant_no\": \"t1\", \"delete\": \"1\"}]}"));
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("rim_invoice");
        p.setCustomParam("querytype", "ticket_pool");
        p.setCustomParam("invoicetype", "0");
        FormView view = Host.createView(p, LicenseListPlugin.class.getName(), InvoiceListPlugin.class.getName());
        // The pool query must open without the license plugin cancelling it.
        assertFalse(Host.preOpenForm(view).isCancel());
        Host.openForm(view);

        Host.selectRows(view, "billlistap", JSON.parseArray("[501]"));
        // Clicking add_vouch shows the rim_add_vouch form first; its result arrives later through
        // closedCallBack.
        Host.itemClick(view, "add_vouch", null);
        assertEquals("rim_add_vouch", view.shownForms().get(0).getFormId());
        Map<String, Object> vouch = new HashMap<>();
        vouch.put("vouch_no", "记-010");
        vouch.put("account_date", DateUtils.stringToDate("20230630", "yyyyMMdd"));
        // The map plays the child form's return value; the plugin records a relation whose billid
        // is the serial number S001, moves expense_status from 60 to 65 and copies vouch_no onto
        // the invoice.
        Host.closedCallBack(view, "add_vouch", vouch);
        assertEquals("S001", Store.records("rim_vouch_relation").get(0).getString("billid"));
        assertEquals("65", Store.find("rim_invoice", 501L).getString("expense_status"));
        assertEquals("记-010", Store.find("rim_invoice", 501L).getString("vouch_no"));

        Host.selectRows(view, "billlistap", JSON.parseArray("[501]"));
        Host.itemClick(view, "delete_invoice", null);
        // Answering Yes to the delete confirmation moves delete from "1" to "3" on both the
        // invoice and the ordinary record with the same serial number.
        Host.confirmCallBack(view, "delete_invoice", "Yes");
        assertEquals("3", Store.find("rim_invoice", 501L).getString("delete"));
        assertEquals("3", Store.find("rim_inv_ordinary", 601L).getString("delete"));
    }
}

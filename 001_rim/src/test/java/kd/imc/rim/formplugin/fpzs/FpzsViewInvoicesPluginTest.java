/*
 * Opens the bill-invoices view for expense EXP1 through Desk.run, then follows a link on an
 * invoice card into the attachment view, which opens as a child form. The seeded relation table
 * ties S1 and S2 to EXP1 and S3 to EXP2, so only the first two invoices feed the totals.
 * Attachment 21 is related to EXP1 with relation id S2, so it belongs to that invoice's card.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.imc.rim.formplugin.collector.Desk;

/** J10 单据的发票：按报销单找关联的发票与附件，汇总金额，发票卡片上的关联附件点开附件查看页。 */
class FpzsViewInvoicesPluginTest {

    @Test
    void billInvoicesAreSummedAndTheirAttachmentOpens() {
        JSONObject r = Desk.run("""
            "rim_invoice": [
              {"id": 1, "tenant_no": "t1", "serial_no": "S1", "invoice_type": {"id": 961640097369875456, "_entity": "bd_invoicetype"},
               "invoice_code": "4403191130", "invoice_no": "00112233", "invoice_date": "2023-05-06", "invoice_amount": 100.00,
               "total_tax_amount": 13.00, "total_amount": 113.00, "check_status": "1", "delete": "1"},
              {"id": 2, "tenant_no": "t1", "serial_no": "S2", "invoice_type": {"id": 961634333825754112, "_entity": "bd_invoicetype"},
               "invoice_code": "044001900111", "invoice_no": "12345678", "invoice_date": "2023-05-06", "invoice_amount": 100.00,
               "total_tax_amount": 6.00, "total_amount": 106.00, "check_status": "1", "delete": "1"},
              {"id": 3, "tenant_no": "t1", "serial_no": "S3", "invoice_type": {"id": 961634333825754112, "_entity": "bd_invoicetype"},
               "invoice_code": "044001900111", "invoice_no": "87654321", "total_amount": 50.00, "check_status": "1", "delete": "1"}],
            "rim_expense_relation": [{"id": 11, "expense_id": "EXP1", "serial_no": "S1"}, {"id": 12, "expense_id": "EXP1", "serial_no": "S2"},
              {"id": 13, "expense_id": "EXP2", "serial_no": "S3"}],
            "rim_attach": [{"id": 21, "attach_no": "A21", "attach_name": "酒店水单", "attach_type": 2, "attach_url": "/rim/attach/a21.png",
              "remark": "两晚", "attach_category": 5}],
            "rim_attach_relation": [{"id": 31, "attach_id": "21", "expense_id": "EXP1", "relation_id": "S2"}]""", """
            {"form": "rim_view_invoice", "plugin": "kd.imc.rim.formplugin.fpzs.FpzsViewInvoicesPlugin", "params": {"billId": "EXP1"},
             "events": [{"event": "tabSelected", "key": "tabap", "tab": "image_tab"},
               {"event": "hyperLinkClick", "field": "fp_attach_count", "row": 0},
               {"event": "child", "formId": "rim_view_attach", "plugin": "kd.imc.rim.formplugin.fpzs.FpzsViewAttachPlugin"}]}""",
            Path.of("."));

        // Worked sums: totals 113 + 106 = 219 and taxes 13 + 6 = 19 over two invoices. S3's 50.00
        // stays out because its relation points at EXP2.
        JSONObject model = r.getJSONObject("model");
        // compareTo is used instead of equals so that a scale difference such as 219 against
        // 219.00 does not fail the check.
        assertEquals(0, new BigDecimal("219").compareTo(model.getBigDecimal("invoice_total_amount")));
        assertEquals(0, new BigDecimal("19").compareTo(model.getBigDecimal("total_tax_amount")));
        assertEquals(2, model.getIntValue("invoice_count"));
        assertEquals(1, model.getIntValue("attach_count"));
        // 电票排在前面，卡片是电子普票 12345678
        JSONObject card = r.getJSONObject("entries").getJSONArray("detail_entryentity").getJSONObject(0);
        assertEquals("12345678", card.getString("invoice_no"));
        // The label reads 1 because relation 31 names S2, the serial number of the invoice on this
        // card.
        assertEquals("关联附件: 1 份", card.getString("fp_attach_count"));
        // The child form's first entry row is built from rim_attach row 21; its remark and
        // category come from that row's remark and attach_category columns.
        JSONObject attach = r.getJSONArray("children").getJSONObject(0).getJSONObject("entries").getJSONArray("entryentity")
            .getJSONObject(0);
        // Joining the three values with spaces checks name, remark and category in one assertion.
        assertEquals("酒店水单 两晚 5", attach.getString("attach_name") + " " + attach.get("attach_remark") + " " + attach.get("attach_category"));
    }
}

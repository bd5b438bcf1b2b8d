/*
 * Covers three collect dialogs run as scripts through Desk.run: signing originals by invoice-type
 * row, editing an invoice and rechecking it against the registry, and the plain invoice editor.
 * UNCHECKED seeds one unchecked record whose amount, 90.00, differs from the registry's 100.00 for
 * the same code and number. Checks on it therefore fail until the amount is corrected.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** J13 签收原件、J14 编辑后重新查验。 */
class InvoiceSignAndEditTest {
    /**
     * A data fragment without braces, as Desk.run expects; check_times starts at 1.
     */
    private static final String UNCHECKED = """
        "rim_invoice_uncheck": [{"id": 5, "tenant_no": "t1", "serial_no": "U5", "invoice_type": {"id": 961640097369875456, "_entity": "bd_invoicetype"},
          "invoice_code": "4403191130", "invoice_no": "00112233", "invoice_date": "2023-05-06", "invoice_amount": 90.00,
          "check_status": "2", "check_times": 1, "delete": "1", "resource": "rim"}]""";

    @Test
    void selectedTypeRowIsSignedAsOriginal() {
        // Only the first row, for S1, is selected before submit, so S2 must keep its unsigned
        // state. signArray is a JSON string nested in params; the doubled backslashes in the text
        // block leave escaped quotes that parse back into plain quotes.
        JSONObject r = Desk.run("""
            "rim_invoice": [{"id": 1, "tenant_no": "t1", "serial_no": "S1", "invoice_type": {"id": 961640097369875456, "_entity": "bd_invoicetype"},
              "invoice_no": "00112233", "original_state": "0"},
              {"id": 2, "tenant_no": "t1", "serial_no": "S2", "invoice_type": {"id": 961634333825754112, "_entity": "bd_invoicetype"},
              "invoice_no": "12345678", "original_state": "0"}],
            "rim_inv_special": [{"id": 11, "serial_no": "S1", "invoice_no": "00112233", "original_state": "0"}]""", """
            {"form": "rim_inv_collect_sign", "plugin": "kd.imc.rim.formplugin.collector.InvoiceCollectSignPlugin",
             "params": {"signArray": "[{\\"invoiceTypeName\\": \\"纸质专用发票\\", \\"invoiceCount\\": 1, \\"serialNos\\": \\"S1\\"},
               {\\"invoiceTypeName\\": \\"电子普通发票\\", \\"invoiceCount\\": 1, \\"serialNos\\": \\"S2\\"}]", "status": "1"},
             "events": [{"event": "selectRows", "key": "sign_list", "rows": [0]}, {"event": "click", "key": "submitbutton"}]}""",
            Path.of("."));

        assertEquals("S1", r.getJSONObject("returnData").getString("serialNos"));
        assertEquals("1", Store.find("rim_invoice", 1).getString("original_state"));
        // The receiver is the context user, 1001.
        assertEquals(1001L, Store.find("rim_invoice", 1).getLong("receiver"));
        // The special-invoice row with the same serial number is signed as well.
        assertEquals("1", Store.find("rim_inv_special", 11).getString("original_state"));
        assertEquals("0", Store.find("rim_invoice", 2).getString("original_state"));
    }

    @Test
    void correctedAmountIsRecheckedAndSaved() {
        // The amount is raised to the registry's 100.00, and the update is confirmed with Yes.
        JSONObject r = Desk.run(UNCHECKED, """
            {"form": "rim_inv_collect_edit", "plugin": "kd.imc.rim.formplugin.collector.InvoiceCollectEditPlugin",
             "params": {"invoiceId": 5, "editAllow": true, "invoice": {"serialNo": "U5", "invoiceType": "4", "invoiceCode": "4403191130",
               "invoiceNo": "00112233", "invoiceDate": "2023-05-06", "invoiceAmount": "90.00", "checkStatus": "2", "resource": "rim"}},
             "events": [{"event": "propertyChanged", "field": "invoiceamount_4", "value": "100.00"},
               {"event": "click", "key": "submitbutton"},
               {"event": "confirmCallBack", "callBackId": "updateInvoice", "result": "Yes"}]}""", Path.of("."));

        // returnData holds the checked invoice together with the unchecked record's serial number,
        // U5.
        JSONObject saved = r.getJSONObject("returnData").getJSONObject("invoice");
        assertEquals("1", saved.getString("checkStatus"));
        assertEquals("U5", r.getJSONObject("returnData").getString("oldSerialNo"));
        DynamicObject invoice = Store.records("rim_invoice").get(0);
        assertEquals(0, invoice.getBigDecimal("invoice_amount").compareTo(new java.math.BigDecimal("100")));
        // The seller name comes from the registry, since the edit never set it.
        assertEquals("深圳测试销售有限公司", invoice.getString("saler_name"));
        // Passing the check moves the record out of the unchecked table.
        assertTrue(Store.records("rim_invoice_uncheck").isEmpty());
        // The amount change is recorded in the modification history under invoiceAmount.
        assertTrue(Store.records("rim_verify_modify_his").stream().anyMatch(h -> "invoiceAmount".equals(h.getString("modify_key"))));
    }

    @Test
    void invoicePassedToTheEditorShowsItsSalesList() {
        // The invoice has salelist_sum 1 and its special-invoice row carries one item. No events
        // are sent, so only the form's load is exercised.
        JSONObject r = Desk.run("""
            "rim_invoice": [{"id": 1, "serial_no": "S1", "invoice_type": 961640097369875456, "salelist_sum": 1}],
            "rim_inv_special": [{"id": 11, "serial_no": "S1", "items": [{"goods_name": "软件服务"}]}]""", """
            {"form": "rim_inv_collect_edit", "plugin": "kd.imc.rim.formplugin.collector.InvoiceCollectEditPlugin",
             "params": {"invoice": {"serialNo": "S1", "invoiceType": "4"}}}""", Path.of("."));
        assertTrue(r.getJSONObject("controls").getJSONObject("list_btn_flex").getBooleanValue("visible"));
        assertEquals("软件服务", r.getJSONObject("entries").getJSONArray("list_entryentity").getJSONObject(0).getString("list_goods_name"));
    }

    @Test
    void uncheckedInvoiceEditKeepsTheDialogOpenUntilTheCheckPasses() {
        // Clicking OK with the 90.00 amount still stored fails the check.
        JSONObject r = Desk.run(UNCHECKED, """
            {"form": "rim_invoice_edit", "plugin": "kd.imc.rim.formplugin.collector.InvoiceEditPlugin", "params": {"invoiceId": 5},
             "events": [{"event": "click", "key": "btnok"}]}""", Path.of("."));
        assertEquals("查验失败：0006查验失败,发票信息与查验结果不一致", r.getJSONArray("messages").getJSONObject(0).getString("text"));
        // The dialog stays open, and the check count rises from 1 to 2.
        assertFalse(r.getBooleanValue("closed"));
        assertEquals(2, Store.find("rim_invoice_uncheck", 5).getInt("check_times"));
    }
}

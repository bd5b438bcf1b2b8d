/*
 * Checks both paths that recheck unchecked invoices against the registry: the scheduled
 * InvoiceCheckJob run through Desk.run, and the list's check button. Of the three seeded records,
 * U5 matches a registry invoice, U6 matches none, and U7 has already been checked four times.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** J16 未查验发票：定时查验任务与列表的“查验”按钮，查到的入发票池并移出未查验表，查不到的累计查验次数。 */
class UncheckedInvoicesTest {
    private static final String UNCHECKED = """
        "rim_invoice_uncheck": [
          {"id": 5, "serial_no": "U5", "invoice_type": {"id": 961640097369875456, "_entity": "bd_invoicetype"}, "invoice_code": "4403191130",
           "invoice_no": "00112233", "invoice_date": "2023-05-06", "invoice_amount": 100.00, "check_status": "3", "check_times": 0, "delete": "1"},
          {"id": 6, "serial_no": "U6", "invoice_type": {"id": 961640097369875456, "_entity": "bd_invoicetype"}, "invoice_code": "4403191130",
           "invoice_no": "99999999", "invoice_date": "2023-05-06", "invoice_amount": 50.00, "check_status": "2", "check_times": 1, "delete": "1"},
          {"id": 7, "serial_no": "U7", "invoice_type": {"id": 961640097369875456, "_entity": "bd_invoicetype"}, "invoice_code": "4403191130",
           "invoice_no": "99999998", "invoice_date": "2023-05-06", "invoice_amount": 50.00, "check_status": "2", "check_times": 4, "delete": "1"}]""";

    @Test
    void scheduledCheckSavesKnownInvoicesAndCountsFailures() {
        // Runs the check job over the seeded records; no form is opened.
        Desk.run(UNCHECKED, "{\"task\": \"kd.imc.rim.schedule.invoicecheck.InvoiceCheckJob\"}", Path.of("."));

        // U5 passed, so it leaves the unchecked table and is saved to the invoice pool with the
        // registry's tax amount of 13.
        assertNull(Store.find("rim_invoice_uncheck", 5));
        assertEquals("00112233", Store.records("rim_invoice").get(0).getString("invoice_no"));
        assertEquals(0, Store.records("rim_inv_special").get(0).getBigDecimal("total_tax_amount").compareTo(new java.math.BigDecimal("13")));
        // U6 fails as not found, and its count goes from 1 to 2.
        assertEquals(2, Store.find("rim_invoice_uncheck", 6).getInt("check_times"));
        assertEquals("[0009]查验失败,所查发票不存在", Store.find("rim_invoice_uncheck", 6).getString("check_result"));
        // 已查验 4 次的不再查
        assertEquals(4, Store.find("rim_invoice_uncheck", 7).getInt("check_times"));
        // One log row each for U5 and U6; U7 is skipped.
        assertEquals(2, Store.records("rim_check_log").size());
    }

    @Test
    void listCheckButtonChecksTheSelectedInvoices() {
        Desk.open(UNCHECKED);
        // Opens the unchecked table through a bill list rather than through Desk.form.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("rim_invoice_uncheck");
        FormView list = Host.createView(p, InvoiceUncheckListPlugin.class.getName());
        Host.openForm(list);
        // Rows 5 and 6 select U5 and U6, as the outcome below confirms; U7 stays unselected.
        Desk.fire(list, "{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [5, 6]}", Path.of("."));
        Host.itemClick(list, "btn_check", null);

        // Two were selected and one passed.
        assertEquals("选择2个发票，查验成功1", Desk.result(list).getJSONArray("messages").getJSONObject(0).getString("text"));
        assertNull(Store.find("rim_invoice_uncheck", 5));
        assertEquals(2, Store.find("rim_invoice_uncheck", 6).getInt("check_times"));
    }
}

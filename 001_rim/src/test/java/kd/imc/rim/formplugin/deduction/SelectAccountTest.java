/*
 * Runs the scheduled auto-select task over three pool invoices for one tax number in period
 * 202405. It then checks which invoices were selected and what reached the tax-side registry.
 * Last, it clicks the invoice number on the resulting selection-account row and checks that the
 * opened form carries that invoice.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/**
 * J34 定时自动勾选：按自动勾选配置查出可勾选发票按抵扣用途分组勾选；已勾选台账点发票号打开发票详情。
 */
class SelectAccountTest {

    @Test
    void autoSelectRecordsTheSelectionAndTheAccountOpensTheInvoice() {
        // Invoice 102 starts with authenticate_flag 4 and deduction purpose 2 through its extra
        // fields. Invoice 103 is dated June, after the 202405 period set below. Only 101 and 102
        // have tax-side registry entries.
        TaxSideRun t = new TaxSideRun("9144030000ACCOUNTX", "2")
            .invoice(101, "00112233", "2024-05-06", 100, 13, null)
            .invoice(102, "00112299", "2024-05-08", 200, 26, "{\"authenticate_flag\": \"4\", \"deduction_purpose\": \"2\", \"not_deductible_type\": \"2\"}")
            .invoice(103, "00119999", "2024-06-08", 300, 39, null)
            .registry("00112233", "2024-05-06", 100, 13, null)
            .registry("00112299", "2024-05-08", 200, 26, null)
            .add("rim_auto_deduction_task", "{\"id\": 301, \"enable\": true, \"accountingorg\": 1, \"taxno\": \"9144030000ACCOUNTX\","
                + " \"taxname\": \"测试组织\", \"deductconfig\": \"0\", \"userorg\": []}")
            .taxSide("periods", "{\"9144030000ACCOUNTX\": \"202405\"}");
        t.run("{\"task\": \"kd.imc.rim.schedule.deduction.AutoDeductSelectTask\"}");

        assertEquals("1", TaxSideRun.record("rim_invoice", "id", 101).getString("authenticate_flag"));
        // The registry entry for 00112299 ends with deduction purpose 2, which is the purpose
        // already set on pool invoice 102.
        assertEquals("2", TaxSideRun.taxSideInvoice("00112299").getString("deductionPurpose"));
        // 开票日期晚于当前所属期的不勾选
        assertEquals("0", TaxSideRun.record("rim_invoice", "id", 103).getString("authenticate_flag"));
        // Selection-account rows are found by serial_no, which TaxSideRun.invoice sets to "S" plus
        // the invoice id, so S101 is invoice 101.
        assertEquals("2", TaxSideRun.record("rim_select_account", "serial_no", "S101").getString("select_opera_type"));

        // The id of the account row for invoice 102 becomes the pk of the hyperlink click on the
        // list view.
        Object accountId = TaxSideRun.record("rim_select_account", "serial_no", "S102").get("id");
        FormView list = TaxSideRun.view("{\"list\": \"rim_select_account\", \"plugin\": \"kd.imc.rim.formplugin.deduction.SelectAccountListPlugin\"}");
        TaxSideRun.fire(list, "[{\"event\": \"billListHyperLinkClick\", \"field\": \"invoice_no\", \"pk\": " + accountId + "}]");
        // The click opens one form, and its "invoice" custom parameter holds the invoice number of
        // that row.
        assertEquals("00112299", ((com.alibaba.fastjson.JSONObject) list.shownForms().get(0).getCustomParam("invoice")).getString("invoiceNo"));
    }
}

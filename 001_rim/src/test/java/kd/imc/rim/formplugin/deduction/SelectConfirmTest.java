/*
 * Opens the ready-select confirm form for a tax number in period 202406, with two pool invoices in
 * state 4 for June 2024. Setting the period and querying builds one summary row with one
 * deductible and one non-deductible count. Confirming submits both invoices to the tax side, which
 * flips their flags to 1. It also keeps each invoice's deduction purpose in the registry, and the
 * list is rebuilt for the period.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/**
 * J32 预勾选确认：按所属期汇总各组织预勾选的发票，确认后把抵扣与不抵扣的预勾选发票提交到税局勾选。
 */
class SelectConfirmTest {

    @Test
    void confirmSubmitsReadySelectedInvoicesToTheTaxSide() {
        // The template puts effective_tax_amount equal to the tax (%d) and fills the deduction
        // purpose. Invoice 101 gets 13 and purpose 1. Invoice 102 gets 26 and purpose 2, and
        // not_deductible_type is spliced in by replacing the template's only closing brace.
        String ready = "{\"authenticate_flag\": \"4\", \"tax_period\": \"2024-06-01\", \"effective_tax_amount\": %d, \"deduction_purpose\": \"%s\"}";
        TaxSideRun t = new TaxSideRun("9144030000CONFIRMX", "2")
            .invoice(101, "00112233", "2024-05-06", 100, 13, String.format(ready, 13, "1"))
            .invoice(102, "00112299", "2024-05-08", 200, 26, String.format(ready, 26, "2").replace("}", ", \"not_deductible_type\": \"2\"}"))
            .registry("00112233", "2024-05-06", 100, 13, null)
            .registry("00112299", "2024-05-08", 200, 26, null)
            .taxSide("periods", "{\"9144030000CONFIRMX\": \"202406\"}");
        // open() loads the data into the store and then builds the view. The basedata map declares
        // org, taxorg and orgid1 as bos_org references, and entries declares the entryentity
        // columns.
        FormView view = t.open("{\"form\": \"rim_ready_confirm\", \"list\": \"rim_ready_confirm\", \"plugin\": \"kd.imc.rim.formplugin.deduction.ReadyDudectSelectConfirmPlugin\","
            + " \"basedata\": {\"org\": \"bos_org\", \"taxorg\": \"bos_org\", \"orgid1\": \"bos_org\"},"
            + " \"entries\": {\"entryentity\": [\"tax_no\", \"orgid1\", \"selected_deduct_num\", \"selected_undeduct_num\", \"is_selected1\"]}}");
        // The period must be set before query_button is clicked, because the query summarises by
        // that period into row 0.
        TaxSideRun.fire(view, "[{\"event\": \"propertyChanged\", \"field\": \"tax_period\", \"value\": \"2024-06-01\"},"
            + " {\"event\": \"click\", \"key\": \"query_button\"}]");
        // Purpose 1 on invoice 101 counts as deductible and purpose 2 on invoice 102 as
        // non-deductible, so each count is 1.
        assertEquals(1, view.getModel().getValue("selected_deduct_num", 0));
        assertEquals(1, view.getModel().getValue("selected_undeduct_num", 0));

        TaxSideRun.fire(view, "[{\"event\": \"itemClick\", \"key\": \"select_confirm\"}]");
        // The message text carries the number of confirmed invoices, 2 here.
        assertTrue(view.messages().stream().anyMatch(m -> "操作成功:发票勾选确认成功2份".equals(m.get("text"))));
        assertEquals("1", TaxSideRun.record("rim_invoice", "id", 101).getString("authenticate_flag"));
        assertEquals("1", TaxSideRun.record("rim_invoice", "id", 102).getString("authenticate_flag"));
        assertEquals("2", TaxSideRun.taxSideInvoice("00112299").getString("deductionPurpose"));
        // 确认后列表按所属期重新汇总（有效税额为小数）
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", TaxSideRun.taxSideInvoice("00112233").getString("deductionPurpose"));
    }
}

/*
 * Runs the current-period statistics page through query, create, export and confirm for dkType 2,
 * 3 and 4, then checks the history page. Pool and tax side are seeded with matching
 * already-selected invoices: 101 with deduction_purpose "1" and tax 13, and 102 with purpose "2"
 * and tax 26. This makes the table split them between the deduct and undeduct columns. Confirming
 * moves both sides to flag "2" and writes two select-log rows; the history query for the period
 * then lists both invoices.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * J33 当期统计表：查询、申请生成、导出、确认签名（航信为申请后按批次号查询结果），确认后当期发票为已认证；
 * 历史统计按所属期查出已认证的发票并汇总。
 */
class DeductStatisticsTest {

    /**
     * Registry override with two slots: effectiveTaxAmount (%d) and deductionPurpose (%s).
     */
    private static final String SELECTED = "{\"checkFlag\": \"1\", \"authenticateFlag\": \"1\", \"taxPeriod\": \"202405\","
        + " \"selectTime\": \"2024-06-03 10:00:00\", \"effectiveTaxAmount\": %d, \"deductionPurpose\": \"%s\"}";

    /**
     * Matching pool override with the same two slots, so each invoice is seeded the same way on
     * both sides.
     */
    private static final String POOL = "{\"authenticate_flag\": \"1\", \"tax_period\": \"2024-05-01\", \"effective_tax_amount\": %d,"
        + " \"deduction_purpose\": \"%s\"}";

    @ParameterizedTest
    @ValueSource(strings = {"2", "3", "4"})
    void createExportAndConfirmTheStatisticsTable(String dkType) {
        String taxNo = "9144030000STATIS" + dkType + "X";
        TaxSideRun t = new TaxSideRun(taxNo, dkType)
            .invoice(101, "00112233", "2024-05-06", 100, 13, String.format(POOL, 13, "1"))
            .invoice(102, "00112299", "2024-05-08", 200, 26, String.format(POOL, 26, "2"))
            .registry("00112233", "2024-05-06", 100, 13, String.format(SELECTED, 13, "1"))
            .registry("00112299", "2024-05-08", 200, 26, String.format(SELECTED, 26, "2"))
            .taxSide("periods", "{\"" + taxNo + "\": \"202405\"}");
        FormView view = t.open("{\"form\": \"rim_current_statistics\", \"plugin\": \"kd.imc.rim.formplugin.deduction.CurrentDeductStatisticsPlugin\","
            + " \"basedata\": {\"org\": \"bos_org\", \"taxorg\": \"bos_org\", \"c_deduct_invoice_type\": \"bd_invoicetype\"},"
            + " \"entries\": {\"entryentity_cur\": [\"c_deduct_invoice_type\", \"c_deduct_num\", \"c_deduct_invoice_amount\","
            + " \"c_deducteffectiveamount\", \"c_undeduct_num\", \"c_undeduct_invoice_amount\", \"c_undeducteffectiveamount\"]}}");
        // Events run in order; create asks for confirmation, and the Yes answer comes before
        // export.
        TaxSideRun.fire(view, "[{\"event\": \"itemClick\", \"key\": \"query_current_statistics\", \"operationKey\": \"query_current_statistics\"},"
            + " {\"event\": \"itemClick\", \"key\": \"create_statistics\", \"operationKey\": \"create_statistics\"},"
            + " {\"event\": \"confirmCallBack\", \"callBackId\": \"create_statistics\", \"result\": \"Yes\"},"
            + " {\"event\": \"itemClick\", \"key\": \"export\", \"operationKey\": \"export\"}]");
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity_cur", 0);
        assertEquals("1", row.getString("c_deduct_num"));
        // compareTo ignores scale, so "26" and "26.00" both pass. The 26 is invoice 102's
        // effective tax, the one seeded with purpose "2".
        assertEquals(0, new BigDecimal("26").compareTo(new BigDecimal(row.getString("c_undeducteffectiveamount"))));
        // The export file name carries the tax number and the period.
        assertTrue(view.openedUrls().get(0).contains("当期抵扣发票统计表_" + taxNo + "_202405"));

        // The confirm dialog's return data "123456" is fed back through closedCallBack.
        TaxSideRun.fire(view, "[{\"event\": \"itemClick\", \"key\": \"confirm_statistics\", \"operationKey\": \"confirm_statistics\"},"
            + " {\"event\": \"closedCallBack\", \"actionId\": \"confirm_statistics\", \"returnData\": \"123456\"}]");
        assertEquals("05", view.getModel().getValue("tjbb_status"));
        assertEquals("2", TaxSideRun.record("rim_invoice", "id", 101).getString("authenticate_flag"));
        assertEquals("2", TaxSideRun.taxSideInvoice("00112299").getString("authenticateFlag"));
        assertEquals(2, TaxSideRun.records("rim_select_log").size());

        FormView history = TaxSideRun.view("{\"form\": \"rim_history_statistics\", \"plugin\": \"kd.imc.rim.formplugin.deduction.HistoryDeductStatisticsPlugin\","
            + " \"basedata\": {\"org\": \"bos_org\", \"taxorg\": \"bos_org\"},"
            + " \"entries\": {\"entryentity_his_invoice\": [\"invoice_type\", \"invoice_code\", \"invoice_no\", \"deduction_purpose\"]}}");
        // The period is set before the query fires, in the same script.
        TaxSideRun.fire(history, "[{\"event\": \"propertyChanged\", \"field\": \"his_tax_period\", \"value\": \"2024-05-01\"},"
            + " {\"event\": \"itemClick\", \"key\": \"query_history_statistics\", \"operationKey\": \"query_history_statistics\"}]");
        assertEquals(2, history.getModel().getEntryRowCount("entryentity_his_invoice"));
    }
}

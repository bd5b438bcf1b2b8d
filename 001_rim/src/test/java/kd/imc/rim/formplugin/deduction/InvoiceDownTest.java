/*
 * Downloads input invoice headers by invoice-date range for dkType 2, 3 and 4, then checks the
 * listed rows and the pool. Three registry invoices are seeded, but one is dated in the following
 * month, outside the range, so only two rows are listed. Invoice 101 is already in the pool and
 * takes the tax side's authenticate flag. 00112299 is checked and added with check_status "1".
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.mvc.form.FormView;

/**
 * J35 手工下载：按开票日期从税局下载进项发票的表头（各税局接口的报文不同），列出并保存；
 * 发票池已有的直接更新勾选状态，没有的先查验再入池。
 */
class InvoiceDownTest {

    @ParameterizedTest
    @ValueSource(strings = {"2", "3", "4"})
    void downloadListsAndSavesTheTaxSideInvoices(String dkType) {
        String taxNo = "9144030000INVDOWN" + dkType;
        TaxSideRun t = new TaxSideRun(taxNo, dkType)
            .invoice(101, "00112233", "2024-05-06", 100, 13, null)
            .add("rim_inv_special", "{\"id\": 201, \"serial_no\": \"S101\", \"tenant_no\": \"t1\", \"invoice_code\": \"4403191130\","
                + " \"invoice_no\": \"00112233\", \"items\": [{\"goods_name\": \"软件服务\", \"detail_amount\": 100}]}")
            .registry("00112233", "2024-05-06", 100, 13, "{\"checkFlag\": \"1\", \"authenticateFlag\": \"1\", \"taxPeriod\": \"202405\","
                + " \"selectTime\": \"2024-06-03 10:00:00\", \"deductionPurpose\": \"1\", \"effectiveTaxAmount\": 13}")
            .registry("00112299", "2024-05-08", 200, 26, null)
            .registry("00119999", "2024-06-08", 300, 39, null);
        // The entries name the columns the page fills for each downloaded invoice.
        FormView view = t.open("{\"form\": \"rim_invoice_down_shuipan\", \"plugin\": \"kd.imc.rim.formplugin.collector.InvoiceDownPlugin\","
            + " \"basedata\": {\"org\": \"bos_org\"}, \"entries\": {\"entryentity\": [\"invoice_code\", \"invoice_no\", \"authenticate_flag\","
            + " \"tax_amount\"]}}");
        TaxSideRun.fire(view, "[{\"event\": \"propertyChanged\", \"field\": \"invoice_date_start\", \"value\": \"2024-05-01\"},"
            + " {\"event\": \"propertyChanged\", \"field\": \"invoice_date_end\", \"value\": \"2024-05-31\"},"
            + " {\"event\": \"itemClick\", \"key\": \"btn_down\"}]");
        // The download runs in the background; waiting makes the rows visible to the model.
        kd.bos.threads.ThreadPools.awaitAll();

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row 0 is 00112233, the invoice seeded as selected on the tax side.
        assertEquals("1", view.getModel().getValue("authenticate_flag", 0));
        // The regex drops a decimal point followed only by zeros, so "13.00" becomes "13", while
        // "13.10" would stay unchanged.
        assertEquals("13", String.valueOf(view.getModel().getValue("tax_amount", 0)).replaceAll("\\.0+$", ""));
        assertEquals("1", TaxSideRun.record("rim_invoice", "id", 101).getString("authenticate_flag"));
        assertEquals("1", TaxSideRun.record("rim_invoice", "invoice_no", "00112299").getString("check_status"));
    }
}

/*
 * Covers pre-selection, which sets authenticate_flag to "4", from rows picked on the page, from an
 * uploaded template and from a scanned image. It also covers cancel, export and template download.
 * filledTemplate copies the template from the classpath, adds one data row and writes it to the
 * temp dir; the upload event passes that path to the page. The scan test writes a QR image for one
 * registry invoice and fires scanner events on the page. It then opens the result page with
 * lastPageId set to the first page's id, and the results are listed from there.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mvc.form.FormView;

/**
 * J31 预勾选：查询可勾选的发票，选中行提交为预勾选（authenticate_flag 4），按下载的模板填写的 Excel 上传预勾选，
 * 撤销预勾选，导出列表。
 */
class ReadySelectTest {

    @TempDir
    Path dir;

    /** 用系统下载的模板填一行：发票代码、号码、开票日期、不抵扣及原因 */
    private Path filledTemplate() throws Exception {
        Path file = dir.resolve("ready.xlsx");
        // The template is read from the test classpath, not the file system, and must contain a
        // sheet with this name.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("templates/预勾选模板.xlsx");
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // The data goes into zero-based row 4 of that sheet.
            XSSFRow row = wb.getSheet("增值税专用发票").createRow(4);
            // Columns are code, number, date, deduction choice and reason. Per the assertions
            // below, this choice and reason become deduction_purpose "2" and not_deductible_type
            // "2" on invoice 102.
            String[] values = {"4403191130", "00112299", "2024-05-08", "不抵扣", "用于免税项目"};
            for (int i = 0; i < values.length; i++) {
                row.createCell(i).setCellValue(values[i]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            Files.write(file, out.toByteArray());
        }
        return file;
    }

    @Test
    void submitExcelUploadCancelAndExport() throws Exception {
        TaxSideRun t = new TaxSideRun("9144030000READY01X", "2")
            .invoice(101, "00112233", "2024-05-06", 100, 13, null)
            .invoice(102, "00112299", "2024-05-08", 200, 26, null)
            .add("rim_inv_special", "{\"id\": 202, \"serial_no\": \"S102\", \"tenant_no\": \"t1\", \"invoice_code\": \"4403191130\","
                + " \"invoice_no\": \"00112299\", \"invoice_date\": \"2024-05-08\"}");
        FormView view = t.open("{\"form\": \"rim_ready_select\", \"plugins\": [\"kd.imc.rim.formplugin.deduction.ReadyDudectSelectPlugin\","
            + " \"kd.imc.rim.formplugin.deduction.ReadyDudectSelectExportPlugin\"], \"basedata\": {\"org\": \"bos_org\", \"taxorg\": \"bos_org\"},"
            + " \"entries\": {\"entryentity4\": [\"serial_no4\", \"invoice_code4\", \"invoice_no4\", \"invoice_date4\", \"total_tax_amount4\","
            + " \"effective_tax_amount4\", \"deduction_purpose4\", \"not_deductible_type4\", \"authenticate_flag4\"],"
            + " \"project_entity\": [\"typeid\", \"typename\"]}}");
        // Opening the page lists both pool invoices before any action.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity4"));

        // Row 0 is invoice 101, as the flag assertion that follows shows.
        TaxSideRun.fire(view, "[{\"event\": \"selectRows\", \"key\": \"entryentity4\", \"rows\": [0]},"
            + " {\"event\": \"itemClick\", \"key\": \"submit\"}]");
        assertEquals("4", TaxSideRun.record("rim_invoice", "id", 101).getString("authenticate_flag"));

        TaxSideRun.fire(view, "[{\"event\": \"upload\", \"key\": \"toolbarap\", \"files\": [\"" + filledTemplate() + "\"]}]");
        assertEquals("4", TaxSideRun.record("rim_invoice", "id", 102).getString("authenticate_flag"));
        assertEquals("2", TaxSideRun.record("rim_invoice", "id", 102).getString("deduction_purpose"));
        assertEquals("2", TaxSideRun.record("rim_invoice", "id", 102).getString("not_deductible_type"));

        // Cancel takes effect only after its confirmation is answered Yes. Export and download
        // then each open one URL in that order, so index 0 is the export and index 1 the template.
        TaxSideRun.fire(view, "[{\"event\": \"selectRows\", \"key\": \"entryentity4\", \"rows\": [0]},"
            + " {\"event\": \"itemClick\", \"key\": \"cancel\"}, {\"event\": \"confirmCallBack\", \"callBackId\": \"cancel\", \"result\": \"Yes\"},"
            + " {\"event\": \"itemClick\", \"key\": \"export\", \"operationKey\": \"export\"},"
            + " {\"event\": \"itemClick\", \"key\": \"download\"}]");
        assertEquals("0", TaxSideRun.record("rim_invoice", "id", 101).getString("authenticate_flag"));
        assertTrue(view.openedUrls().get(0).contains("预勾选导出发票数据"));
        assertTrue(view.openedUrls().get(1).endsWith("预勾选模板.xlsx"));
    }

    @Test
    void scannedInvoiceIsRecognisedCheckedAndReadySelected() throws Exception {
        Path image = dir.resolve("scan.png");
        // The QR text carries the code, number, amount and date of registry invoice 00112299, the
        // only invoice this test seeds.
        Files.write(image, kd.imc.rim.file.utils.QrcodeUtil.encode("01,01,4403191130,00112299,200.00,20240508,,", 300, 300));
        TaxSideRun t = new TaxSideRun("9144030000READY02X", "2").registry("00112299", "2024-05-08", 200, 26, null);
        FormView view = t.open("{\"form\": \"rim_ready_select\", \"plugin\": \"kd.imc.rim.formplugin.deduction.ReadyDudectSelectPlugin\","
            + " \"basedata\": {\"org\": \"bos_org\", \"taxorg\": \"bos_org\"}}");
        // scanner_success delivers the image file, then scanner_uploadFinish starts processing it.
        TaxSideRun.fire(view, "[{\"event\": \"customEvent\", \"key\": \"scanner_control\", \"eventName\": \"scanner_success\","
            + " \"eventArgs\": {\"data\": {}}, \"into\": \"data\", \"files\": [\"" + image + "\"]},"
            + " {\"event\": \"customEvent\", \"key\": \"scanner_control\", \"eventName\": \"scanner_uploadFinish\"}]");
        assertEquals("4", TaxSideRun.record("rim_invoice", "invoice_no", "00112299").getString("authenticate_flag"));
        // Processing the scan both pre-selects the invoice and opens the result form.
        assertEquals("rim_scanner_select_result", view.shownForms().get(0).getFormId());

        // lastPageId ties the result page to the scanner page whose results it lists.
        FormView result = TaxSideRun.view("{\"form\": \"rim_scanner_select_result\", \"plugin\": "
            + "\"kd.imc.rim.formplugin.deduction.ReadySelectScannerResultPlugin\", \"params\": {\"lastPageId\": \"" + view.getPageId() + "\"},"
            + " \"entries\": {\"entryentity\": [\"invoice_no\", \"result_desc\"]}}");
        // 进度框刷新时列出处理结果
        TaxSideRun.fire(result, "[{\"event\": \"customEvent\", \"key\": \"progress_control\", \"eventName\": \"dialog\"}]");
        assertEquals("00112299", result.getModel().getValue("invoice_no", 0));
    }
}

/*
 * Covers enabling a download configuration, importing an Excel file exported from the tax side,
 * and downloading through a download-log row. taxExcel writes a workbook into the JUnit temp
 * directory with a title row, a header row and one data row for invoice 00113344. The upload event
 * passes its path to the init list, and background work is awaited before the checks. Those checks
 * look for a log row with sync_type "5" and the new pool invoice. The log list's down action then
 * sets gov_status "8" on row 501 and brings the registry invoice in with check_status "1".
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mvc.form.FormView;

/**
 * J36 下载设置与下载记录：启用下载配置、上传税局导出的进项发票 Excel（文件名带税号与票种）入下载台账并处理入池；
 * 下载记录按税局接口下载该记录期间的发票并处理入池。
 */
class DownSetupTest {

    /**
     * JUnit supplies a fresh temporary directory for each test, so files written here do not reach
     * other runs.
     */
    @TempDir
    Path dir;

    /**
     * Writes each value into cells 0 to n-1 of a new row r; no values leaves an empty row.
     */
    private static void row(XSSFSheet sheet, int r, String... values) {
        XSSFRow row = sheet.createRow(r);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    /** 税局导出的进项专票 Excel：标题行为票种，字段行，数据行 */
    private Path taxExcel(String taxNo) throws Exception {
        // The tax number is the start of the file name; per the class comment, the import reads
        // tax number and type from the name.
        Path file = dir.resolve(taxNo + "-进项增值税专用发票.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("发票");
            row(sheet, 0, "增值税专用发票");
            row(sheet, 1, "序号", "发票代码", "发票号码", "开票日期", "购买方税号", "销售方税号", "销售方名称", "金额", "税额", "价税合计", "发票状态");
            row(sheet, 2, "1", "4403191130", "00113344", "2024-05-12", taxNo, TaxSideRun.SALER, "深圳测试销售有限公司", "300.00", "39.00", "339.00", "正常");
            // The bytes are written to the file while the workbook is still open;
            // try-with-resources closes it afterwards.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            Files.write(file, out.toByteArray());
        }
        return file;
    }

    @Test
    void enableUploadAndDownloadByLog() throws Exception {
        String taxNo = "9144030000DOWNSETX";
        // Config 401 starts with usestate false, so the usestate assertion shows that enable
        // turned it on. Log 501 starts at gov_status "6".
        TaxSideRun t = new TaxSideRun(taxNo, "3")
            .add("rim_down_init", "{\"id\": 401, \"usestate\": false, \"org\": 1, \"tax_no\": \"" + taxNo + "\", \"begin\": \"2024-05-01\","
                + " \"invoice_type\": \",4,\", \"output_download\": \",1,\", \"userorg\": [{\"taxpayer_org\": 1, \"taxpayer_tax_no\": \""
                + taxNo + "\", \"taxpayer_name\": \"测试组织\"}]}")
            .add("rim_down_log", "{\"id\": 501, \"batch_no\": \"DOWN0001\", \"taskno\": \"T0001\", \"org\": 1, \"tax_no\": \"" + taxNo + "\","
                + " \"gov_status\": \"6\", \"inout\": \"1\", \"invoice_type\": 961640097369875456, \"invoice_startdate\": \"2024-05-01\","
                + " \"invoice_enddate\": \"2024-05-31\", \"total_num\": 0}")
            .add("rim_inv_special", "{\"id\": 200, \"serial_no\": \"S100\", \"tenant_no\": \"t1\", \"invoice_code\": \"4403191130\","
                + " \"invoice_no\": \"00110000\", \"items\": [{\"goods_name\": \"办公用品\", \"detail_amount\": 50}]}")
            .registry("00112233", "2024-05-06", 100, 13, null);
        FormView init = t.open("{\"list\": \"rim_down_init\", \"plugin\": \"kd.imc.rim.formplugin.deduction.DownInitListPlugin\"}");
        TaxSideRun.fire(init, "[{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [401]}, {\"event\": \"itemClick\", \"key\": \"enable\"},"
            + " {\"event\": \"upload\", \"key\": \"toolbarap\", \"files\": [\"" + taxExcel(taxNo) + "\"]}]");
        // Upload handling runs on thread pools; waiting keeps the assertions from racing it.
        kd.bos.threads.ThreadPools.awaitAll();
        assertEquals(Boolean.TRUE, TaxSideRun.record("rim_down_init", "id", 401).getBoolean("usestate"));
        assertNotNull(TaxSideRun.record("rim_down_log", "sync_type", "5"));
        assertNotNull(TaxSideRun.record("rim_invoice", "invoice_no", "00113344"));

        FormView log = TaxSideRun.view("{\"list\": \"rim_down_log\", \"plugin\": \"kd.imc.rim.formplugin.deduction.DownLogListPlugin\"}");
        TaxSideRun.fire(log, "[{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [501]}, {\"event\": \"itemClick\", \"key\": \"down\"}]");
        assertEquals("8", TaxSideRun.record("rim_down_log", "id", 501).getString("gov_status"));
        assertEquals("1", TaxSideRun.record("rim_invoice", "invoice_no", "00112233").getString("check_status"));
    }
}

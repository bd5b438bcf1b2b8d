/*
 * Runs the ticket-pool Excel import end to end. It fills the bundled template with two rows and
 * runs a scripted host session that uploads the file through the invoice list. It then checks the
 * saved invoice and the annotated workbook listed in the import-result form. The script supplies
 * context, organisation data, two configuration entries and a registry entry matching the template
 * rows. Both rows carry the same invoice code and number and differ only in expense status and
 * business document number, so at most one of them can create a record.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.formplugin.collector.Desk;
import kd.imc.rim.formplugin.collector.InvoiceImportResultPlugin;
import standin.Host;
import standin.Store;

/** J28：全票池引入发票——按模板填写的 Excel 上传后逐行查验保存，结果写回 Excel，在“查看引入结果”中列出。 */
class ImportOperateServiceTest {

    @Test
    void poolTemplateRowsAreCheckedSavedAndReported(@TempDir Path dir) throws Exception {
        // The workbook is written into the JUnit temporary directory, and that same directory is
        // what Host.run receives while the upload event names only import.xlsx.
        Path excel = dir.resolve("import.xlsx");
        // The template comes from the test classpath; try-with-resources closes both the workbook
        // and the stream, so the file is complete on disk before the host session reads it.
        try (Workbook wb = WorkbookFactory.create(getClass().getClassLoader().getResourceAsStream("templates/全票池引入模板.xlsx"));
             OutputStream out = Files.newOutputStream(excel)) {
            Sheet general = wb.getSheet("general");
            // The first values line up with the registry entry: code, number, date, amount 100.00
            // and total 106.00, and 567890 is the tail of its check code. The last two feed
            // expense_status and expense_num, as the assertions below show.
            String[][] rows = {{"044001900111", "12345678", "2023-05-06", "100.00", "106.00", "567890", "30", "BX-9"},
                {"044001900111", "12345678", "2023-05-06", "100.00", "106.00", "567890", "60", ""}};
            for (int r = 0; r < rows.length; r++) {
                // Data starts at index 4, the fifth sheet row, which leaves the template's upper
                // rows untouched; the result checks read rows 4 and 5 for the same reason.
                Row row = general.createRow(4 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Every cell is written as a string, dates and amounts included.
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        // Single context, seed data, cloud flag, registry and run block: the run opens rim_invoice
        // as a ticket-pool list with both plugins and fires one upload on toolbarap under callback
        // key item_import.
        JSONObject script = JSON.parseObject("{\"context\": {\"tenant\": \"t1\", \"user\": 1001, \"org\": 1},"
            + "\"data\": {\"bos_org\": [{\"id\": 1}], \"bdm_org\": [{\"id\": 1, \"epinfo\": {\"id\": 11, \"number\": \"91440300MA5TEST01X\"}}],"
            + "\"invsm_param_configuration\": ["
            + "{\"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"dim_imc_config_fpy_clientid\", \"config_value\": \"c\"},"
            + "{\"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"dim_imc_config_fpy_clientsecret\", \"config_value\": \"s\"}]},"
            + "\"cloud\": true, \"registry\": [{\"invoiceType\": \"1\", \"invoiceCode\": \"044001900111\", \"invoiceNo\": \"12345678\","
            + " \"invoiceDate\": \"2023-05-06\", \"invoiceAmount\": 100.00, \"totalTaxAmount\": 6.00, \"totalAmount\": 106.00,"
            + " \"checkCode\": \"12345678901234567890\", \"buyerTaxNo\": \"91440300MA5TEST01X\"}],"
            + "\"run\": {\"list\": \"rim_invoice\", \"plugins\": [\"kd.imc.rim.common.license.LicenseListPlugin\","
            + " \"kd.imc.rim.formplugin.query.InvoiceListPlugin\"], \"params\": {\"querytype\": \"ticket_pool\", \"invoicetype\": \"0\"},"
            + " \"events\": [{\"event\": \"upload\", \"key\": \"toolbarap\", \"callbackKey\": \"item_import\", \"files\": [\"import.xlsx\"]}]}}");
        Host.run(script, dir);

        DynamicObject invoice = Store.records("rim_invoice").get(0);
        // Only one record exists although two rows were uploaded, because the second row is
        // rejected.
        assertEquals(1, Store.records("rim_invoice").size());
        assertEquals("30", invoice.getString("expense_status"));
        assertEquals("BX-9", invoice.getString("expense_num"));

        // Opened without a show parameter; the first entry of import_result_list describes this
        // import, and its url is a key into the temp file cache holding the written-back workbook.
        FormView view = Desk.form("rim_collect_import_result", null, InvoiceImportResultPlugin.class);
        DynamicObject result = view.getModel().getEntryEntity("import_result_list").get(0);
        assertEquals("2", result.getString("resolve_status"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(result.getString("url"));
             Workbook wb = new XSSFWorkbook(in)) {
            Sheet general = wb.getSheet("general");
            // 模板 11 列之后是“导入结果”列
            assertEquals("导入成功", general.getRow(4).getCell(11).getStringCellValue());
            // The second row fails because status 60 comes with an empty business document number;
            // the message says that number is required for those statuses.
            assertEquals("导入失败:发票业务状态为'审核中','已报销'状态时业务单据号码不允许为空",
                general.getRow(5).getCell(11).getStringCellValue());
        }
    }
}

/*
 * Drives the collect desk through its upload path. uploadAndWait opens the form, sends one upload
 * event naming files in dir and then polls progress three times. After that, each test checks the
 * cards, the store and the dialogs that followed. One test mixes a readable QR image with a text
 * file named as a PNG. The other uploads an Excel sheet in the import layout holding one known and
 * one unknown invoice.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.formplugin.fpzs.FpzsEditAttachPlugin;
import standin.Host;
import standin.Store;

/** J12 收票台（许可之后）：上传文件或 Excel，采集任务识别查验保存，页面取结果刷新卡片；识别失败进重试列表，Excel 看导入结果。 */
class InvoiceCollectPluginTest {

    private static FormView uploadAndWait(Path dir, String... files) {
        FormView view = Desk.form("rim_inv_collect", null, InvoiceCollectPlugin.class);
        // String.join puts quote-comma-quote between the names, so together with the outer quotes
        // the list becomes a JSON array of file names.
        Desk.fire(view, "{\"event\": \"upload\", \"key\": \"function_toolbar_left\", \"callbackKey\": \"btn_upload\", \"files\": [\""
            + String.join("\", \"", files) + "\"]}", dir);
        // 页面定时取处理进度
        for (int i = 0; i < 3; i++) {
            // Three polls with an empty argument; the assertions that follow need processing to
            // have finished within them.
            Desk.custom(view, "progressBar_customcontrol", "dialog", "");
        }
        return view;
    }

    @Test
    void uploadedInvoiceIsSavedAndUnreadableFileGoesToRetry(@TempDir Path dir) throws Exception {
        // The attachment's attach_no joins the QR invoice's code and number with an underscore,
        // and this is the record the preview later lists.
        Desk.open("\"rim_attach\": [{\"id\": 7, \"attach_no\": \"044001900111_12345678\", \"attach_name\": \"行程单.pdf\"}]");
        Desk.invoiceImage(dir);
        // Plain text content, so recognition fails and this file becomes the retry case.
        Files.writeString(dir.resolve("blank.png"), "不是发票");
        FormView view = uploadAndWait(dir, "invoice.png", "blank.png");

        assertEquals("电子普通发票", view.getModel().getValue("card_invoice_type_name", 0));
        // compareTo ignores scale, so the registry's 106.00 equals 106.
        assertEquals(0, new java.math.BigDecimal("106").compareTo((java.math.BigDecimal) view.getModel().getValue("card_totalamount", 0)));
        assertEquals("12345678", Store.records("rim_invoice").get(0).getString("invoice_no"));
        // 两个文件都处理完（失败的排在后面）才放开上传并弹出重试列表
        assertEquals(Boolean.TRUE, view.recorded("btn_upload", "enable"));
        // The retry list is the first form shown, and it carries the failed file names in
        // retryArray.
        FormShowParameter retry = view.shownForms().get(0);
        assertEquals("rim_inv_recognition_retry", retry.getFormId());
        assertTrue(retry.getCustomParam("retryArray").toString().contains("blank.png"));

        // 卡片上点“预览”：打开附件查看，列出该票的附件
        Desk.custom(view, "datagrid", "datagrid_click", Map.of("clickkey", "viewAttach",
            "rowkey", Store.records("rim_invoice").get(0).getString("serial_no")));
        Desk.fire(view, "{\"event\": \"child\", \"formId\": \"rim_fpzs_attach_edit\", \"plugin\": \""
            + FpzsEditAttachPlugin.class.getName() + "\", \"events\": []}", dir);
        assertEquals("行程单.pdf", Desk.result(view).getJSONArray("children").getJSONObject(0).getJSONObject("model").getString("attach_name"));
    }

    @Test
    void excelRowsAreCheckedSavedAndReported(@TempDir Path dir) throws Exception {
        Desk.open(null);
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("import.xlsx"))) {
            Sheet sheet = wb.createSheet("special");
            // Layout: a title row, an empty row, the field keys, the display headers, then the
            // data rows. Only the first data row matches a registry invoice.
            String[][] rows = {{"全票池引入"}, {}, {"invoice_code", "invoice_no", "invoice_date", "invoice_amount"},
                {"发票代码", "发票号码", "开票日期", "金额"}, {"4403191130", "00112233", "2023-05-06", "100.00"},
                {"4403191130", "99999999", "2023-05-06", "50.00"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        FormView view = uploadAndWait(dir, "import.xlsx");
        // The row with number 99999999 finds nothing in the registry and is not saved.
        assertEquals(1, Store.records("rim_invoice").size());
        assertEquals("00112233", Store.records("rim_invoice").get(0).getString("invoice_no"));

        Host.itemClick(view, "excel_import_result", null);
        Desk.fire(view, "{\"event\": \"child\", \"formId\": \"rim_collect_import_result\", \"plugin\": \""
            + InvoiceImportResultPlugin.class.getName() + "\", \"events\": [{\"event\": \"hyperLinkClick\", \"field\": \"excel_name\", \"row\": 0}]}", dir);
        JSONObject result = Desk.result(view).getJSONArray("children").getJSONObject(0);
        // Import result row 0 reports status 2, and the result file is named after the uploaded
        // workbook.
        assertEquals("2", result.getJSONObject("entries").getJSONArray("import_result_list").getJSONObject(0).getString("resolve_status"));
        assertTrue(result.getJSONArray("urls").getString(0).contains("_导入结果_import.xlsx"));
    }
}

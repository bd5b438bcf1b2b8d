/*
 * Reads uploaded Excel workbooks of three layouts and turns rows into invoice JSON. The pool
 * template and the tax-bureau export are parsed here and handed, with the still-open workbook, to
 * background tasks started by ThreadPools.executeOnce; their immediate results only report
 * unreadable sheets. The check template is handled synchronously: each row is checked through
 * InvoiceCollectService, and successes and failures are returned and passed once to the listener.
 * readRows maps header titles to fields by substring for the two title-row layouts, and result
 * builds the common return shape.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceExcelImportTask;
import kd.imc.rim.common.invoice.collector.TaxInvoiceExcelImportTask;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * Excel 发票导入：解析上传的 Excel，全票池引入与税局导出文件交给后台任务导入，收票助手的查验模板逐行查验保存。
 * <p>
 * 全票池引入模板：每个 sheet 一类发票，sheet 名为 general（增值税普通发票）、special（增值税专用发票）、
 * 发票类型编码或发票类型名称；第 2 行（下标）为字段名，第 3 行为标题，第 4 行起为数据。
 * 税局导出文件：第一个 sheet 为发票，第二个 sheet（如有）为明细，第 0 行为标题。
 * 查验模板：第 0 行为标题（发票代码、发票号码、开票日期、金额、校验码），其后每行一张发票。
 * 返回 {successData, failData}。
 */
public class ExcelInvoiceUploadHelper {

    /**
     * Zero-based index of the row holding field names in the pool template; the title row after it
     * is never read.
     */
    private static final int FIELD_ROW = 2;

    /**
     * Zero-based first data row of the pool template.
     */
    private static final int DATA_START_ROW = 4;

    /** 税局导出文件的标题与发票字段 */
    private static final String[][] TAX_HEADS = {{"数电", "eleInvoiceNo"}, {"发票代码", "invoiceCode"},
        {"发票号码", "invoiceNo"}, {"销方识别号", "salerTaxNo"}, {"销售方纳税人识别号", "salerTaxNo"},
        {"销方名称", "salerName"}, {"销售方名称", "salerName"}, {"购方识别号", "buyerTaxNo"},
        {"购买方纳税人识别号", "buyerTaxNo"}, {"购方名称", "buyerName"}, {"购买方名称", "buyerName"},
        {"开票日期", "invoiceDate"}, {"价税合计", "totalAmount"}, {"税额", "totalTaxAmount"}, {"金额", "invoiceAmount"},
        {"票种", "invoiceType"}, {"发票状态", "invoiceStatus"}, {"开票人", "drawer"}, {"备注", "remark"}};

    /** 税局导出文件明细的标题与明细字段 */
    private static final String[][] TAX_ITEM_HEADS = {{"数电", "eleInvoiceNo"}, {"发票代码", "invoiceCode"},
        {"发票号码", "invoiceNo"}, {"税收分类编码", "goodsCode"}, {"劳务名称", "goodsName"},
        {"项目名称", "goodsName"}, {"规格型号", "specModel"},
        {"单位", "unit"}, {"数量", "num"}, {"单价", "unitPrice"}, {"税率", "taxRate"}, {"税额", "taxAmount"},
        {"价税合计", "totalAmount"}, {"金额", "detailAmount"}};

    /** 查验模板的标题与查验字段 */
    private static final String[][] CHECK_HEADS = {{"代码", "invoiceCode"}, {"号码", "invoiceNo"},
        {"日期", "invoiceDate"}, {"金额", "amount"}, {"校验码", "checkCode"}};

    /**
     * 全票池引入：按 sheet 取出各行数据，交给 InvoiceExcelImportTask 在后台查验保存
     */
    public static JSONObject getResolveResult(InputStream in, JSONObject fileParam, IRecognitionListener listener,
            JSONObject tips) throws IOException {
        // The workbook is not closed here; it is passed to the import task together with the
        // parsed rows.
        Workbook workbook = WorkbookFactory.create(in);
        JSONArray failData = new JSONArray();
        // Each future is created already completed, because parsing happens here and the task only
        // consumes the tables.
        List<Future<JSONObject>> futures = new ArrayList<>(workbook.getNumberOfSheets());
        Map<String, Integer> sheetIndexMap = new HashMap<>(8);
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            Sheet sheet = workbook.getSheetAt(s);
            String sheetId = getSheetId(sheet.getSheetName());
            Row fieldRow = sheet.getRow(FIELD_ROW);
            // A sheet with an unrecognised name or no field row adds a fail entry, is skipped, and
            // is not counted in sheetNum or sheetIndexMap.
            if (sheetId == null || fieldRow == null) {
                failData.add(new JSONObject().fluentPut("desc", "无法识别的sheet：" + sheet.getSheetName()));
                continue;
            }
            JSONArray data = new JSONArray();
            // Missing rows are replaced with newly created empty rows, so data holds one element
            // per sheet row and element i maps to sheet row DATA_START_ROW + i; for example,
            // element 0 is row 4.
            for (int r = DATA_START_ROW; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    row = sheet.createRow(r);
                }
                JSONObject rowJson = new JSONObject();
                for (int c = 0; c < fieldRow.getLastCellNum(); c++) {
                    String field = ExcelHelper.getStringValueFromCell(fieldRow.getCell(c));
                    String value = ExcelHelper.getStringValueFromCell(row.getCell(c));
                    // A cell is kept only when both its field name and its value are non-empty, so
                    // columns without a field name are dropped.
                    if (!field.isEmpty() && !value.isEmpty()) {
                        rowJson.put(field, value);
                    }
                }
                // Empty rows stay in data to keep the index mapping, but do not get resource.
                if (!rowJson.isEmpty()) {
                    rowJson.put("resource", fileParam.getString("resource"));
                }
                data.add(rowJson);
            }
            // If two sheets resolve to the same id, the later sheet's index replaces the earlier
            // one.
            sheetIndexMap.put(sheetId, s);
            JSONObject table = new JSONObject();
            table.put("table", sheet.getSheetName());
            table.put("sheetName", sheet.getSheetName());
            table.put("sheetId", sheetId);
            table.put("data", data);
            futures.add(CompletableFuture.completedFuture(table));
        }
        if (tips != null) {
            tips.put("sheetNum", futures.size());
        }
        InvoiceExcelImportTask task = new InvoiceExcelImportTask(RequestContext.get(), futures,
                fileParam.getString("fileName"), fileParam.getString("fileUrl"), workbook, sheetIndexMap);
        ThreadPools.executeOnce("ExcelInvoiceUploadHelper.import", task);
        // successData is always empty here; rows are checked and saved by the background task, and
        // failData only lists unrecognised sheets.
        return result(new JSONArray(), failData);
    }

    /**
     * sheet 名为 general、special、发票类型编码或发票类型名称；无法识别时为 null
     */
    private static String getSheetId(String sheetName) {
        // A name made only of six or more digits is taken as a type code, so "1234" falls through
        // to the type-name lookup.
        if ("general".equals(sheetName) || "special".equals(sheetName) || sheetName.matches("\\d{6,}")) {
            return sheetName;
        }
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            if (type.getName().equals(sheetName)) {
                return type.getCode().toString();
            }
        }
        return null;
    }

    /**
     * 税局导出文件：取出发票与其明细，交给 TaxInvoiceExcelImportTask 在后台保存
     */
    public static JSONObject getResolveTaxExcelResult(InputStream in, JSONObject fileParam,
            IRecognitionListener listener, JSONObject tips) throws IOException {
        Workbook workbook = WorkbookFactory.create(in);
        // The first sheet holds invoices; every invoice gets the upload's orgId.
        List<JSONObject> invoices = readRows(workbook.getSheetAt(0), TAX_HEADS);
        for (JSONObject invoice : invoices) {
            invoice.put("orgId", fileParam.get("orgId"));
        }
        Map<String, JSONArray> itemMap = new HashMap<>(invoices.size());
        if (workbook.getNumberOfSheets() > 1) {
            for (JSONObject item : readRows(workbook.getSheetAt(1), TAX_ITEM_HEADS)) {
                // Items are grouped under TaxInvoiceExcelImportTask.getUniqueKey, the same key the
                // task uses to find an invoice's items; a workbook with one sheet gives an empty
                // map.
                itemMap.computeIfAbsent(TaxInvoiceExcelImportTask.getUniqueKey(item), k -> new JSONArray()).add(item);
            }
        }
        if (tips != null) {
            tips.put("invoiceNum", invoices.size());
        }
        TaxInvoiceExcelImportTask task = new TaxInvoiceExcelImportTask(RequestContext.get(),
                invoices.toArray(new JSONObject[0]), fileParam.getString("fileName"), fileParam.getString("fileUrl"),
                workbook, itemMap);
        ThreadPools.executeOnce("ExcelInvoiceUploadHelper.taxImport", task);
        // Both lists are empty, because all saving and reporting is left to the background task.
        return result(new JSONArray(), new JSONArray());
    }

    /**
     * 收票助手的查验模板：逐行查验并保存，成功的发票通知监听者
     */
    public static JSONObject recognitionFpzsExcel(JSONObject fileParam, IRecognitionListener listener)
            throws IOException {
        String fileUrl = fileParam.getString("fileUrl");
        JSONArray successData = new JSONArray();
        JSONArray failData = new JSONArray();
        // The stored attachment is decoded before it is opened as a workbook; try-with-resources
        // closes the workbook and then the stream, even when a row check throws.
        try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(
                FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl));
             Workbook workbook = WorkbookFactory.create(in)) {
            InvoiceCollectService collectService = new InvoiceCollectService();
            for (JSONObject row : readRows(workbook.getSheetAt(0), CHECK_HEADS)) {
                String invoiceCode = row.getString("invoiceCode");
                String invoiceNo = row.getString("invoiceNo");
                // The template has no type column, so the type is inferred from the code and
                // number and then mapped to the standard code.
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(
                        InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo));
                BigDecimal amount = BigDecimalUtil.transDecimal(row.get("amount"));
                JSONObject checkResult = collectService.checkInvoice(invoiceCode, invoiceNo, invoiceType,
                        row.getString("invoiceDate"), amount, row.getString("checkCode"));
                // Only errcode "0000" counts as success; a failed row keeps its parsed cells and
                // its row number, and gets the errcode and description added.
                if ("0000".equals(checkResult.getString("errcode"))) {
                    successData.add(checkResult.getJSONObject("data"));
                } else {
                    row.put("errcode", checkResult.getString("errcode"));
                    row.put("description", checkResult.getString("description"));
                    failData.add(row);
                }
            }
        }
        // The listener is called once, after every row has been checked, with both the successes
        // and the failures.
        if (listener != null) {
            RecognitionListenerResult listenerResult = new RecognitionListenerResult(fileUrl,
                    fileParam.getString("fileName"), 1, 1, successData);
            listenerResult.setImportFailInvoice(failData);
            listener.handle(listenerResult);
        }
        return result(successData, failData);
    }

    /**
     * 第 0 行为标题，按标题中含的文字对应到字段（先列出的优先）；每行一个 JSON，带行号 row
     */
    private static List<JSONObject> readRows(Sheet sheet, String[][] heads) {
        List<JSONObject> rows = new ArrayList<>(sheet.getLastRowNum());
        Row headRow = sheet.getRow(0);
        if (headRow == null) {
            return rows;
        }
        // The fields array has one slot per header cell, and a title matching no head leaves its
        // slot null, so that column is ignored.
        String[] fields = new String[headRow.getLastCellNum()];
        for (int c = 0; c < fields.length; c++) {
            String title = ExcelHelper.getStringValueFromCell(headRow.getCell(c));
            for (String[] head : heads) {
                if (title.contains(head[0])) {
                    fields[c] = head[1];
                    break;
                }
            }
        }
        // Rows start after the header at zero-based index 1, and missing rows are skipped.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            JSONObject json = new JSONObject();
            for (int c = 0; c < fields.length; c++) {
                String value = ExcelHelper.getStringValueFromCell(row.getCell(c));
                if (fields[c] != null && !value.isEmpty()) {
                    // putIfAbsent keeps the leftmost non-empty value when two columns map to one
                    // field, as when both the "销方识别号" and "销售方纳税人识别号" columns are present.
                    json.putIfAbsent(fields[c], value);
                }
            }
            // Rows with no mapped value are dropped, and "row" records the zero-based sheet row so
            // failures can be traced back.
            if (!json.isEmpty()) {
                json.put("row", r);
                rows.add(json);
            }
        }
        return rows;
    }

    private static JSONObject result(JSONArray successData, JSONArray failData) {
        JSONObject result = new JSONObject();
        result.put("successData", successData);
        result.put("failData", failData);
        return result;
    }
}

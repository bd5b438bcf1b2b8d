/*
 * Turns an attachment Excel file into invoice JSON objects keyed by a row key, with each invoice's
 * line items attached. The file is fetched by id and opened as XLSX or XLS according to its name.
 * The first sheet holds invoices and an optional second sheet holds items; each sheet has a title
 * row naming the invoice type, then a header row, then data rows up to the first blank in the
 * header row's first column. The resolver maps headers to field names and builds keys, which join
 * items to invoices; lastDeal runs after items are attached.
 */
package kd.imc.rim.common.invoice.download.excel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DownExcelUtils {

    private static final Log LOGGER = LogFactory.getLog(DownExcelUtils.class);

    /**
     * 解析excel，去除类型的区别
     */
    static Map<String, JSONObject> analyzeExcel(String fileId, String fileName) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        InputStream fileInputStream = fs.getInputStream(fileId);
        Workbook workbook = null;
        Map<String, JSONObject> invoiceMap = Maps.newHashMap();
        try {
            // A name matching neither extension leaves workbook null, so an empty map is returned.
            if (FileUtils.checkFileType(fileName, "xlsx")) {
                workbook = new XSSFWorkbook(fileInputStream);
            } else if (FileUtils.checkFileType(fileName, "xls")) {
                workbook = new HSSFWorkbook(fileInputStream);
            }
            if (workbook != null) {
                //  暂时先只适配百旺
                InputOutputInvoiceResolver resolver = new HolytaxInputOutputInvoiceResolver();
                invoiceMap = analyzeInvoiceSheet(workbook.getSheetAt(0), resolver);
                Map<String, List<JSONObject>> itemMap = new HashMap<>(8);
                // Items are read only when there are exactly two sheets; otherwise itemMap stays
                // empty and every invoice gets null items.
                if (workbook.getNumberOfSheets() == 2) {
                    itemMap = analyzeItemSheet(workbook.getSheetAt(1), resolver);
                }
                Map<String, List<JSONObject>> finalItemMap = itemMap;
                // An invoice whose key has no matching item rows gets null under the item field.
                invoiceMap.forEach((k, v) -> v.put(resolver.itemField(), finalItemMap.get(k)));
                resolver.lastDeal(invoiceMap);
            }
        } catch (IOException e) {
            LOGGER.error(fileName + "解析失败", e);
        } finally {
            IOUtils.closeQuietly((Closeable) workbook);
            IOUtils.closeQuietly(fileInputStream);
        }
        return invoiceMap;
    }

    /**
     * Example: a first row at 0 gives the title on row 0, headers on row 1 and data from row 2; if
     * rows 2 to 4 have values and row 5 is blank, three invoices are built.
     */
    private static Map<String, JSONObject> analyzeInvoiceSheet(Sheet invoiceSheet, InputOutputInvoiceResolver resolver) {
        Row titleRow = invoiceSheet.getRow(invoiceSheet.getFirstRowNum());
        Cell titleRowCell = titleRow.getCell(titleRow.getFirstCellNum());
        String invoiceType = resolver.titleCell2Type(titleRowCell.getStringCellValue());
        int fieldRowNum = invoiceSheet.getFirstRowNum() + 1;
        Row fieldRow = invoiceSheet.getRow(fieldRowNum);
        int invoiceStart = fieldRowNum + 1;
        int invoiceLast = findLastRow(invoiceSheet, invoiceStart, fieldRow.getFirstCellNum());
        // 发票的所有结果，以excel列表为过程存储，最后转换为map
        JSONObject[] invoiceArray = new JSONObject[invoiceLast - invoiceStart + 1];
        for (int cIndex = fieldRow.getFirstCellNum(); cIndex < fieldRow.getLastCellNum(); cIndex++) {
            Cell fieldCell = fieldRow.getCell(cIndex);
            String fieldName = resolver.invoiceCell2Name(fieldCell.getStringCellValue(), invoiceType);
            // A blank header cell maps to an empty name and its column is skipped; headers missing
            // from the resolver's table are kept under their own trimmed text.
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            for (int rIndex = invoiceStart; rIndex <= invoiceLast; rIndex++) {
                int invoiceIndex = rIndex - invoiceStart;
                // Each row's object is created in the first kept column and tagged with the
                // sheet's invoice type before any field is added.
                if (invoiceArray[invoiceIndex] == null) {
                    invoiceArray[invoiceIndex] = new JSONObject();
                    invoiceArray[invoiceIndex].put(resolver.typeField(), invoiceType);
                }
                // Rows up to invoiceLast are known to exist because findLastRow checked them, but
                // the cell at cIndex may still be absent.
                invoiceArray[invoiceIndex].put(fieldName, ExcelHelper.getStringValueFromCell(invoiceSheet.getRow(rIndex).getCell(cIndex)));
            }
        }

        Map<String, JSONObject> invoiceMap = new LinkedHashMap<>(8);
        // Map order follows sheet order; a later row with the same key replaces the earlier one's
        // object.
        for (JSONObject invoice : invoiceArray) {
            invoiceMap.put(resolver.getSheetRowKey(invoice), invoice);
        }
        return invoiceMap;
    }

    private static Map<String, List<JSONObject>> analyzeItemSheet(Sheet itemSheet, InputOutputInvoiceResolver resolver) {
        Row titleRow = itemSheet.getRow(itemSheet.getFirstRowNum());
        Cell titleRowCell = titleRow.getCell(titleRow.getFirstCellNum());
        // The item sheet's own title decides which item header table the resolver uses.
        String invoiceType = resolver.titleCell2Type(titleRowCell.getStringCellValue());
        int fieldRowNum = itemSheet.getFirstRowNum() + 1;
        Row fieldRow = itemSheet.getRow(fieldRowNum);
        int invoiceStart = fieldRowNum + 1;
        int invoiceLast = findLastRow(itemSheet, invoiceStart, fieldRow.getFirstCellNum());
        // 明细的所有结果，以excel列表为过程存储，最后转换为list，并用顺序列表存入map
        JSONObject[] invoiceArray = new JSONObject[invoiceLast - invoiceStart + 1];
        for (int cIndex = fieldRow.getFirstCellNum(); cIndex < fieldRow.getLastCellNum(); cIndex++) {
            Cell fieldCell = fieldRow.getCell(cIndex);
            String fieldName = resolver.itemCell2Name(fieldCell.getStringCellValue(), invoiceType);
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            for (int rIndex = invoiceStart; rIndex <= invoiceLast; rIndex++) {
                int invoiceIndex = rIndex - invoiceStart;
                if (invoiceArray[invoiceIndex] == null) {
                    invoiceArray[invoiceIndex] = new JSONObject();
                }
                invoiceArray[invoiceIndex].put(fieldName, ExcelHelper.getStringValueFromCell(itemSheet.getRow(rIndex).getCell(cIndex)));
            }
        }

        LinkedHashMap<String, List<JSONObject>> itemsMap = new LinkedHashMap<>();
        for (JSONObject it : invoiceArray) {
            // Items are grouped by the same key formula as invoices, so the lookup in analyzeExcel
            // matches them; each list keeps sheet row order.
            String key = resolver.getSheetRowKey(it);
            List<JSONObject> itemArray = itemsMap.computeIfAbsent(key, k -> new LinkedList<>());
            itemArray.add(it);
        }
        return itemsMap;
    }

    /**
     * Returns the row just before the first missing row, missing cell or blank cell in column
     * cIndex, or the sheet's last row if none. Example: rStart 2 with row 2 blank gives 1, so the
     * array length is 1 - 2 + 1 = 0.
     */
    private static int findLastRow(Sheet invoiceSheet, int rStart, int cIndex) {
        int sheetLastRowNum = invoiceSheet.getLastRowNum();
        for (int rowIndex = rStart; rowIndex <= sheetLastRowNum; rowIndex++) {
            if (invoiceSheet.getRow(rowIndex) == null || invoiceSheet.getRow(rowIndex).getCell(cIndex) == null
                    || StringUtils.isBlank(ExcelHelper.getStringValueFromCell(invoiceSheet.getRow(rowIndex).getCell(cIndex)))) {
                return rowIndex - 1;
            }
        }
        return sheetLastRowNum;
    }
}

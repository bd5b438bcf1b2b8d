/*
 * Runs as a background job that takes each sheet's parse result from a list of futures, then
 * validates and saves every Excel row as an invoice, writing a verdict for each row into a new
 * column of the same workbook. Rows on VAT-style sheets go one of two ways. They are checked
 * online through InvoiceCollectService and the checked data is saved, or, when the rim_config
 * need_check setting is "0", they are validated locally and saved through ExcelInvoiceSaveService.
 * Rows on other sheets are saved directly after required-field checks, and successful rows also
 * get expense and voucher relation records. Progress is published through CacheHelper as a
 * per-user array of file ids, with a result JSON under each id whose resolve_status
 * getExcelImportStatus reads back, and after every sheet the annotated workbook is uploaded and
 * its URL stored in that JSON.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 发票excel导入任务
 */
public class InvoiceExcelImportTask implements Runnable {
    /**
     * Static and replaceable through setLogger, so a replacement affects every instance of the
     * task.
     */
    private static Log logger = LogFactory.getLog(InvoiceExcelImportTask.class);

    /**
     * excel批量导入文件缓存key
     */
    public static final String excelFileIdCacheKey = "excel_file_id";

    /**
     * Request context captured when the task was built. run installs it on the worker thread, and
     * cacheImportResult reads the user id from it.
     */
    private RequestContext rc;
    /**
     * Stored and exposed only through its getter and setter; the import itself works from the
     * workbook and the futures.
     */
    private String fileUrl;
    /**
     * Original Excel name. It is recorded in the cached result, passed to each checked invoice as
     * fileName and used as the suffix of the exported result file.
     */
    private String fileName;
    /**
     * One future per sheet, each yielding a JSON object with table, sheetName, sheetId and a data
     * array of row objects. Null entries are skipped.
     */
    private List<Future<JSONObject>> futureList;
    /**
     * Workbook the verdicts are written into. The task closes it in the finally block of doTask,
     * whether the run succeeds or fails.
     */
    private Workbook workbook;
    /**
     * Maps the sheetId of a future's result to a workbook sheet index. Each sheetId met in
     * futureList needs an entry, because the looked-up Integer is unboxed.
     */
    private Map<String, Integer> sheetIndexMap;

    /**
     * 获取excel发票导入任务的执行结果
     * @return 导入状态
     */
    public static String getExcelImportStatus(){
        // Looks only at the last id in the current user's array, which is the most recently
        // started import. It answers "0" when the array, that id's result entry or its status is
        // missing; otherwise it returns the stored resolve_status, which doTask sets to "1", "2"
        // or "3".
        String userId = RequestContext.get().getUserId();
        JSONArray keys = JSONArray.parseArray(CacheHelper.get(excelFileIdCacheKey + userId));
        if(CollectionUtils.isEmpty(keys)){
            return "0";
        }
        String resultId = keys.getString(keys.size() - 1);
        String resultStr = CacheHelper.get(resultId);
        if (StringUtils.isBlank(resultStr)) {
            return "0";
        }
        JSONObject resultJson = JSONObject.parseObject(resultStr);
        String excelStatus = resultJson.getString("resolve_status");
        if(StringUtils.isBlank(excelStatus)){
            return "0";
        }
        return excelStatus;
    }

    /**
     * Only keeps the references; nothing is read, checked or cached until run is called.
     */
    public InvoiceExcelImportTask(RequestContext rc, List<Future<JSONObject>> futureList, String fileName,
                                  String fileUrl, Workbook workbook, Map<String, Integer> sheetIndexMap) {
        this.rc = rc;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.futureList = futureList;
        this.workbook = workbook;
        this.sheetIndexMap = sheetIndexMap;
    }

    @Override
    public void run(){
        // Installs a copy of the captured context on the worker thread before doTask runs, because
        // doTask reads the current user id through RequestContext.get() to build the per-user
        // cache key.
        RequestContext.copyAndSet(rc);
        doTask();
    }

    private void doTask(){
        // Status "1" is published before any sheet is read, so a poll right after the start
        // already sees the import as running.
        String excelImportStatus = "1";
        JSONObject excelImportResult = new JSONObject();
        // Fresh id for each run. It is both the cache key of this run's result JSON and the entry
        // appended to the user's list.
        String fileId = UUID.randomUUID();
        excelImportResult.put("file_num", fileId);
        excelImportResult.put("resolve_status", excelImportStatus);
        // Only adds the file name, upload time and user to the result object; the cache write
        // happens below.
        cacheImportResult(excelImportResult);
        //缓存当前操作用户的导入excel文件id
        String fileKey = excelFileIdCacheKey + RequestContext.get().getUserId();
        String cache = CacheHelper.get(fileKey);
        JSONArray fileIds;
        // With no cached array for this user a new one is started; otherwise the stored array is
        // extended, so getExcelImportStatus finds this run as its last element.
        if(cache == null){
            fileIds = new JSONArray();
        } else{
            fileIds = JSONArray.parseArray(cache);
        }
        // Appended before any processing, so the user's newest id points at this run even while it
        // is still working.
        if(!fileIds.contains(fileId)){
            fileIds.add(fileId);
            CacheHelper.put(fileKey, fileIds.toJSONString(), 864000);
        }
        // The same key is rewritten after each sheet and once at the end, and only the latest
        // write is visible to a poll.
        CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);
        JSONArray checkParamList = new JSONArray();
        Long invoiceType = null;
        JSONObject checkParamMap = new JSONObject();
        // Stays TRUE unless some sheet has a non-empty data array. It decides between the final
        // statuses "3" and "2".
        Boolean isEmptySheet = Boolean.TRUE;
        // Declared outside the loop so the finally block can close the streams of the last
        // exported sheet.
        ByteArrayOutputStream os = null;
        InputStream fin = null;
        try {
            for (Future<JSONObject> future : futureList) {
                if (ObjectUtils.isEmpty(future)) {
                    continue;
                }
                // Blocks until that sheet's parse result is ready, so sheets are handled strictly
                // in list order. An exception here ends the whole run through the outer catch.
                JSONObject obj = future.get();
                String tableName = obj.getString("table");
                String sheetName = obj.getString("sheetName");
                String sheetId = obj.getString("sheetId");
                // If sheetIndexMap has no entry for the sheetId, unboxing the null index throws
                // and the outer catch marks the run as "3".
                Sheet currentSheet = workbook.getSheetAt(sheetIndexMap.get(sheetId));
                // 结果列写在第三行已有列之后
                Row paramRow = currentSheet.getRow(2);
                // The physical cell count of row 2 fixes the result column. With 10 cells there,
                // the header goes to column index 10 of row 3, and data row i (counted from 0) is
                // written at sheet row i + 4 in the same column.
                int writeCellNum = paramRow.getPhysicalNumberOfCells();
                Row resultRow = currentSheet.getRow(3);
                resultRow.createCell(writeCellNum).setCellValue("导入结果");
                // The general and special sheets carry mixed VAT types and start with no type. Any
                // other sheetId is parsed as a numeric invoice type code, so a non-numeric id
                // throws and fails the run.
                if(!"general".equals(sheetId) && !"special".equals(sheetId)){
                    invoiceType = Long.parseLong(sheetId);
                } else {
                    invoiceType = null;
                }
                JSONArray tableArray = obj.getJSONArray("data");
                // A sheet with no rows keeps its header cell but is neither put into checkParamMap
                // nor exported.
                if (CollectionUtils.isEmpty(tableArray)) {
                    continue;
                }
                isEmptySheet = Boolean.FALSE;
                // Per-sheet verdict objects in row order. Blank rows and the row that triggers the
                // size limit are not added.
                List<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>(tableArray.size());
                JSONObject excelResult = new JSONObject();
                // Serial numbers that already got expense and voucher relations in this sheet. A
                // second successful row with the same serial number is still saved but skips those
                // relation writes.
                Set<String> savedSerialNos = new HashSet<>(tableArray.size());

                // Read once per sheet. Only an explicit "0" turns off online checking; a blank or
                // any other value keeps it on.
                String checkConfig = ImcConfigUtil.getValue("rim_config", "need_check");
                Boolean needCheck = Boolean.TRUE;
                if (!StringUtils.isBlank(checkConfig) && "0".equals(checkConfig)) {
                    needCheck = Boolean.FALSE;
                }
                // Keys of invoices already seen in this sheet on the unchecked VAT path, so that
                // only the first row with a given key is flagged needClear.
                Set<String> invoiceKeys = new HashSet<>(tableArray.size());

                // Set by any failing row. When it is set, a tip is written into row 1 once the
                // sheet is finished.
                Boolean existFailed = Boolean.FALSE;
                for (int i = 0; i < tableArray.size(); i++) {
                    // Start time for the check-duration log line below.
                    long start = System.currentTimeMillis();
                    try {
                        Object tableObject = tableArray.get(i);
                        // Empty entries get a format hint on their row but count neither as
                        // failures nor as verdicts in rowList.
                        if (ObjectUtils.isEmpty(tableObject)) {
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            resultDataRow.createCell(writeCellNum).setCellValue("数据为空，请按格式要求正确填入数据");
                            continue;
                        }
                        // A round trip through JSON text turns whatever the parser produced into a
                        // JSONObject copy that the checks below can modify.
                        JSONObject fieldObject = JSONObject.parseObject(JSONObject.toJSONString(tableObject));
                        // The size check runs on the first non-empty row. It writes one note on
                        // that row and abandons the sheet, so a sheet over 3000 rows saves nothing
                        // and its export shows only that note.
                        if (tableArray.size() > 3000) {
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            resultDataRow.createCell(writeCellNum).setCellValue("超过3000行的sheet不处理，每个sheet的行数目前不允许超过3000，请修改excel");
                            break;
                        }
                        // Errors found while the sheet was parsed arrive as isResolveError with a
                        // ready message, which becomes the verdict unchanged.
                        if (fieldObject.getBoolean("isResolveError") != null && fieldObject.getBoolean("isResolveError")) {
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            resultDataRow.createCell(writeCellNum).setCellValue(fieldObject.getString("resolveErrorMsg"));
                            existFailed = Boolean.TRUE;
                            continue;
                        }
                        // Business-status rules apply to every sheet type before any type-specific
                        // check, and the first failing rule's message becomes the verdict.
                        String commonRuleCheckResult = checkCommonRule(fieldObject);
                        if (StringUtils.isNotBlank(commonRuleCheckResult)) {
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            resultDataRow.createCell(writeCellNum).setCellValue(commonRuleCheckResult);
                            existFailed = Boolean.TRUE;
                            continue;
                        }
                        // Copy taken before the type-specific steps add keys such as invoiceType,
                        // so the verdict object holds the row as entered plus a result.
                        excelResult = JSONObject.parseObject(fieldObject.toJSONString());
                        JSONObject saveResult = new JSONObject();
                        // VAT path: the general and special sheets plus the two electric sheet
                        // types. Every other sheet type goes to the plain save at the bottom.
                        if ("general".equals(sheetId) || "special".equals(sheetId) ||
                                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().toString().equals(sheetId) ||
                                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().toString().equals(sheetId)) {
                            // On the general and special sheets the VAT type is derived per row
                            // from invoice code and number; the electric sheets use the sheet's
                            // own type.
                            Long vatInvoiceType = ("general".equals(sheetId) || "special".equals(sheetId)) ?
                                    InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"))) : invoiceType;
                            fieldObject.put("invoiceType", vatInvoiceType);
                            // needCheck is passed so that format conversions and amount arithmetic
                            // are checked locally only when the online check is off.
                            String vatRuleCheckResult = checkVatStandardRule(fieldObject, needCheck);
                            if (StringUtils.isNotBlank(vatRuleCheckResult)) {
                                Row resultDataRow = currentSheet.getRow(i + 4);
                                resultDataRow.createCell(writeCellNum).setCellValue(vatRuleCheckResult);
                                existFailed = Boolean.TRUE;
                                continue;
                            }
                            if (needCheck) {
                                InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
                                String invoiceCode = fieldObject.getString("invoice_code");
                                String invoiceNo = fieldObject.getString("invoice_no");
                                String invoice_amount = fieldObject.getString("invoice_amount");
                                // Amount sent to the check: invoice_amount by default, or
                                // total_amount when the number has 20 characters and total_amount
                                // is filled. A blank amount leaves zero, and non-numeric text
                                // throws and fails only this row.
                                BigDecimal invoiceAmount = BigDecimal.ZERO;
                                if (StringUtils.isNotEmpty(invoice_amount)) {
                                    invoiceAmount = new BigDecimal(invoice_amount);
                                }
                                if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
                                    String totalAmount = fieldObject.getString("total_amount");
                                    if (StringUtils.isNotEmpty(totalAmount)) {
                                        invoiceAmount = new BigDecimal(totalAmount);
                                    }
                                }
                                // The check result decides the branch. errcode "0000" means the
                                // returned data is saved; any other code, or a null result,
                                // becomes a checkFail message.
                                JSONObject checkResultJSON = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoiceType, fieldObject.getString("invoice_date"), invoiceAmount, fieldObject.getString("check_code"));
                                logger.info(tableName + "第" + (i + 1) + "行查验结果：" + checkResultJSON);
                                if (checkResultJSON != null) {
                                    logger.info(tableName + "第" + (i + 1) + "行api查验耗时统计信息:" + (System.currentTimeMillis() - start) + "===" + checkResultJSON.getString("costTime"));
                                }
                                if (checkResultJSON != null && "0000".equals(checkResultJSON.getString("errcode"))) {
                                    JSONObject invoice = checkResultJSON.getJSONObject("data");
                                    // Manual Excel fields such as deduction data, organisation and
                                    // resource are merged into the checked data before it is
                                    // saved.
                                    setVATProperties(fieldObject, invoice);
                                    invoice.put("fileName", fileName);
                                    invoice.put("fileIndex", i + 1);
                                    //设置用户导入的签收状态到保存参数
                                    invoice.put("originalState", fieldObject.get("original_state"));
                                    // The saved data comes from the check, not from the Excel row.
                                    // The Excel-only business fields are then copied onto the save
                                    // result so that saveExpense and saveVouch find them under
                                    // their snake_case keys.
                                    saveResult = invoiceCollectService.saveInvoice(invoice, null, null);
                                    //设置excel对应的字段到保存后的属性中
                                    saveResult.put("serial_no", invoice.get("serialNo"));
                                    saveResult.put("expense_num", fieldObject.get("expense_num"));
                                    saveResult.put("resource", fieldObject.get("resource"));
                                    saveResult.put("expense_status", fieldObject.get("expense_status"));
                                    saveResult.put("account_date", fieldObject.get("account_date"));
                                    saveResult.put("vouch_no", fieldObject.get("vouch_no"));
                                    saveResult.put("original_state", fieldObject.get("original_state"));
                                    logger.info("当前发票的签收状态："+fieldObject.get("original_state")+"当前的发票号:"+fieldObject.getString("invoice_no")+"发票代码："+fieldObject.getString("invoice_code")+"序列号1："+invoice.get("serialNo")+"序列号2:"+fieldObject.get("serialNo")+"序列号3："+saveResult.get("serialNo"));
                                } else if (checkResultJSON != null) {
                                    // The verdict carries the check's errcode, checkStatus and
                                    // description so the user sees why the check failed.
                                    saveResult.put("checkFail", "导入失败:" + "增值税发票查验失败，错误编码:" + checkResultJSON.getString("errcode") + ",查验状态:" + checkResultJSON.getString("checkStatus") + ",错误描述：" + checkResultJSON.getString("description"));
                                    existFailed = Boolean.TRUE;
                                } else {
                                    saveResult.put("checkFail", "导入失败:" + "增值税发票查验失败");
                                    existFailed = Boolean.TRUE;
                                }
                            } else {
                                //不调接口也要清理数据, 发票key为 invoiceCode+invoiceNo 或者 invoiceNo
                                String invoiceNo = fieldObject.getString("invoice_no");
                                // Key for duplicate detection is the code followed by the number,
                                // or the number alone when the code is empty; for example code
                                // 1234 and number 5678 give 12345678.
                                String invoiceCode = fieldObject.getString("invoice_code");
                                String invoiceKey = null;
                                if (StringUtils.isNotEmpty(invoiceCode)) {
                                    invoiceKey = invoiceCode.concat(invoiceNo);
                                } else {
                                    invoiceKey = invoiceNo;
                                }
                                // needClear is set only on the first row with a given key in this
                                // sheet; later rows with the same key are saved without it.
                                if (CollectionUtils.isEmpty(invoiceKeys) || !invoiceKeys.contains(invoiceKey)) {
                                    fieldObject.put("needClear", Boolean.TRUE);
                                }
                                // The electric sheet types keep the sheet's type. Otherwise the
                                // type is derived from code and number and stored in the
                                // sheet-level invoiceType variable.
                                if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {

                                } else {
                                    String invoiceTypeAws = InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"));
                                    invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
                                }
                                // Rows without a check status are saved with status "4".
                                String checkStatus = fieldObject.getString("check_status");
                                if (StringUtils.isEmpty(checkStatus)) {
                                    fieldObject.put("check_status", "4");
                                }
                                // When code and number yield no type, the row fails before any
                                // required-field check.
                                if (invoiceType == null) {
                                    saveResult.put("checkFail", "导入失败:" + "无法识别的增值税发票，无法获取发票类型");
                                    existFailed = Boolean.TRUE;
                                } else {
                                    fieldObject.put("invoiceType", invoiceType);
                                    // Required fields depend on the type resolved above, and a
                                    // type with no rule in checkRequiredParam passes.
                                    Boolean checkFlag = checkRequiredParam(fieldObject, invoiceType);
                                    if (checkFlag) {
                                        ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
                                        // The detail checks run before the save and never block
                                        // it; their text only becomes a tip on a successful
                                        // verdict. checkDetailRule may also blank deduction fields
                                        // through checkDeductionFlag, so it has to run before
                                        // fieldObject is saved.
                                        String detailTips = checkDetailRule(fieldObject);
                                        // Rows saved from Excel are marked with salelist_complete
                                        // "1".
                                        fieldObject.put("salelist_complete", "1");
                                        saveResult = excelInvoiceSaveService.save(fieldObject);
                                        // For sales-list types the saved invoice is reloaded by
                                        // serial number to count its items. More than 8 items sets
                                        // salelist_sum on the rim_invoice row to ceil(items / 25),
                                        // so 9 items give 1 and 30 give 2, and the attachment
                                        // relation is then processed.
                                        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                                            String serialNo = saveResult.getString("serialNo");
                                            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                                            String fields = MetadataUtil.getFields(entity);
                                            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity
                                                    , fields
                                                    , new QFilter[]{new QFilter("serial_no", "=", serialNo)});
                                            if (dynamicObject != null) {
                                                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entity);
                                                DynamicObjectCollection collection = (DynamicObjectCollection) invoiceDynamicObject.get("items");
                                                int size = collection.size();
                                                if (size > 8) {
                                                    double itemsNum = collection.size();
                                                    // The division is done in double so that ceil can
                                                    // round a partial group of 25 up; integer division
                                                    // would drop it.
                                                    double sum = Math.ceil(itemsNum / 25);
                                                    String mainFields = MetadataUtil.getFields("rim_invoice");
                                                    DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields, new QFilter[]{new QFilter("serial_no", "=", serialNo)});
                                                    mainObject.set("salelist_sum", (int) sum);
                                                    SaveServiceHelper.save(new DynamicObject[]{mainObject});
                                                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                                    recognitionCheckHelper.dealInvoiceAttachRelation(saveResult);
                                                }
                                            }
                                        }
                                        if (StringUtils.isNotBlank(detailTips)) {
                                            saveResult.put("detailTips", detailTips);
                                        }
                                    } else {
                                        saveResult.put("checkFail", "导入失败:" + "必填参数为空，请检查标红的必填字段是否为空，或当前模板是否为最新模板");
                                        existFailed = Boolean.TRUE;
                                    }
                                }
                                invoiceKeys.add(invoiceKey);
                            }
                        } else {
                            // Non-VAT sheets use the sheet's own type for both the required-field
                            // check and the save.
                            fieldObject.put("invoiceType", invoiceType);
                            Boolean checkFlag = checkRequiredParam(fieldObject, invoiceType);
                            if (checkFlag) {
                                // Evaluated before the save because it may blank deduction fields
                                // in fieldObject. Any message it returns becomes a tip, not a
                                // failure.
                                String detailTips = checkDeductionFlag(fieldObject);
                                ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
                                saveResult = excelInvoiceSaveService.save(fieldObject);
                                if (StringUtils.isNotBlank(detailTips)) {
                                    saveResult.put("detailTips", detailTips);
                                }
                            } else {
                                saveResult.put("checkFail", "导入失败:" + "必填参数为空");
                                existFailed = Boolean.TRUE;
                            }
                        }
                        // Verdict order: a null result, then checkFail text, then a missing mainId
                        // all count as failures. Only a result that has a mainId is a success.
                        if (saveResult == null) {
                            excelResult.put("result", "导入失败");
                            existFailed = Boolean.TRUE;
                        } else if (!StringUtils.isBlank((Object) saveResult.get("checkFail"))) {
                            excelResult.put("result", saveResult.get("checkFail"));
                            existFailed = Boolean.TRUE;
                        } else if (StringUtils.isBlank((Object) saveResult.get("mainId"))) {
                            excelResult.put("result", "导入失败");
                            existFailed = Boolean.TRUE;
                        } else {
                            if (StringUtils.isEmpty(saveResult.getString("detailTips"))) {
                                excelResult.put("result", "导入成功");
                            } else {
                                // The tip is appended to the success text, so the row still counts
                                // as imported.
                                excelResult.put("result", "导入成功,温馨提示:" + saveResult.getString("detailTips"));
                            }
                            // When the save result has no serial_no, the null is tracked like any
                            // other value and both relation methods return without writing.
                            String serialNo = saveResult.getString("serial_no");
                            //业务字段赋值
                            if (savedSerialNos.add(serialNo)) {
                                // The expense relation is written first. The account date is then
                                // turned from its yyyyMM text into a Date, because saveVouch reads
                                // it with getDate.
                                saveExpense(saveResult);
                                String accountDateStr = null;
                                if (!StringUtils.isBlank(saveResult.getString("account_date"))) {
                                    accountDateStr = saveResult.getString("account_date");
                                }
                                if (accountDateStr != null) {
                                    saveResult.put("account_date", DateUtils.stringToDate(accountDateStr, "yyyyMM"));
                                }
                                saveVouch(saveResult);
                            }
                        }

                    } catch (Exception e) {
                        // Any exception in a row, including number parsing and service errors,
                        // fails only that row. Its message becomes the verdict and the loop moves
                        // to the next row.
                        logger.error("导入失败,失败原因：", e);
                        excelResult.put("result", "导入失败:" + e.getMessage());
                        existFailed = Boolean.TRUE;
                    }
                    // Every row that reaches this point, whether it succeeded or failed, gets its
                    // verdict written into the result column.
                    rowList.add(excelResult);
                    Row resultDataRow = currentSheet.getRow(i + 4);
                    resultDataRow.createCell(writeCellNum).setCellValue(excelResult.getString("result"));
                }
                // The tip goes into the first cell of row 1, once per sheet that had any failure.
                if (existFailed) {
                    Row tipsDataRow = currentSheet.getRow(1);
                    tipsDataRow.createCell(0).setCellValue("存在引入失败的发票，请向右拉动表格查看失败原因");
                }
                // checkParamMap is keyed by sheetId, so a repeated sheetId replaces the earlier
                // list.
                checkParamMap.put(sheetId, rowList);
                //显示导入结果效验结果
                byte[] bytes = null;
                // The whole workbook is written out after each sheet, so every upload contains all
                // sheets annotated so far.
                os = new ByteArrayOutputStream();
                workbook.write(os);
                bytes = os.toByteArray();
                // The name is a timestamp with second resolution, a fixed marker and the original
                // file name.
                String exportFileName = DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_导入结果_" + fileName;

                fin = new ByteArrayInputStream(bytes);
                // Each upload yields a new URL that replaces the previous one in the cached
                // result. url and export_file_name hold the same value.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, 864000);
                // Status stays "1" between sheets; only the end of the loop sets a final value.
                excelImportStatus = "1";
                excelImportResult.put("resolve_status", excelImportStatus);
                excelImportResult.put("url", url);
                excelImportResult.put("export_file_name", url);
                CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);
                bytes = null;
            }
            // Final status is "3" when no sheet had rows and "2" otherwise, even if some rows
            // failed.
            if (isEmptySheet) {
                excelImportStatus = "3";
            } else {
                excelImportStatus = "2";
            }
            excelImportResult.put("resolve_status", excelImportStatus);
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);
        }catch (Exception e){
            // Failures outside a single row, such as a failed future, a missing sheet or an export
            // error, mark the run "3" and are rethrown as MsgException out of run.
            excelImportStatus = "3";
            excelImportResult.put("resolve_status", excelImportStatus);
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);
            logger.error("获取excel异步处理结果出错：", e);
            throw new MsgException(e, "获取excel异步处理结果出错，执行失败");
        } finally {
            // Runs on success and failure alike; the workbook is closed together with the two
            // streams.
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            // 关闭excel对象
            IOUtils.closeQuietly(workbook);
        }
        checkParamList.add(checkParamMap);
    }

    /**
     * 通用效验规则
     *
     * @param invoice 校验的数据对象
     * @return 校验失败信息，通过时为null
     */
    private String checkCommonRule(JSONObject invoice) {
        // 业务状态为[审核中、已报销]时,单据号码不能为空
        String expenseStatus = invoice.getString("expense_status");
        String expenseNum = invoice.getString("expense_num");
        // Any status other than 30 or 60 passes this rule even with an empty document number. The
        // rules run in order and the first violation is returned.
        if (StringUtils.isNotEmpty(expenseStatus) && ("30".equals(expenseStatus) || "60".equals(expenseStatus)) && StringUtils.isEmpty(expenseNum)) {
            return "导入失败:" + "发票业务状态为'审核中','已报销'状态时业务单据号码不允许为空";
        }
        // 单据号码不为空时报销状态不允许为空
        if (StringUtils.isNotEmpty(expenseNum) && StringUtils.isEmpty(expenseStatus)) {
            return "导入失败:" + "业务单据号码不为空时，报销状态不允许为空";
        }
        // 已入账时会计属期和凭证号均不能为空，其他情况两者须同时填或同时不填
        Object accountDate = invoice.get("account_date");
        Object vouchNo = invoice.get("vouch_no");
        // Status 65 needs both accounting fields. Any other status falls through to the pairing
        // rule below, which rejects exactly one of the two being filled.
        if (StringUtils.isNotEmpty(expenseStatus) && "65".equals(expenseStatus) &&
                (ObjectUtils.isEmpty(accountDate) || ObjectUtils.isEmpty(vouchNo))) {
            return "导入失败:" + "发票业务状态为'已入账'状态时会计属期和凭证号均不允许为空";
        }
        // With this pairing, a row either supplies both voucher values or neither, matching the
        // early return in saveVouch.
        if ((ObjectUtils.isEmpty(accountDate) && !ObjectUtils.isEmpty(vouchNo)) || (!ObjectUtils.isEmpty(accountDate) && ObjectUtils.isEmpty(vouchNo))) {
            return "导入失败:" + "会计属期和凭证号要么都填,要么都不填";
        }
        return null;
    }

    /**
     * 增值税规则校验
     *
     * @param invoice 校验的数据对象
     * @return 校验失败信息，通过时为null
     */
    private String checkVatStandardRule(JSONObject invoice, Boolean needCheck) {
        // Only null counts as empty here; an object with no keys still goes through the rules.
        if (invoice == null) {
            return "导入失败:" + "发票数据为空，请在excel中正确填入发票信息";
        }
        String invoiceStatus = invoice.getString("invoice_status");
        String deductionFlag = invoice.getString("deduction_flag");
        String deductionPurpose = invoice.getString("deduction_purpose");
        String authenticateFlag = invoice.getString("authenticate_flag");
        Object selectTime = invoice.get("select_time");
        Object authenticateTime = invoice.get("authenticate_time");
        Object taxPeriod = invoice.get("tax_period");
        String transportDeduction = invoice.getString("transport_deduction");
        String notDeductibleType = invoice.getString("not_deductible_type");
        // 发票状态为非正常时，可抵扣发票的抵扣相关字段不允许填值
        if (!"0".equals(invoiceStatus) && InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoiceType"))) {
            if (!StringUtils.isEmpty(deductionFlag) || !StringUtils.isEmpty(deductionPurpose) ||
                    !StringUtils.isEmpty(authenticateFlag) ||
                    !ObjectUtils.isEmpty(selectTime) || !ObjectUtils.isEmpty(authenticateTime) || !ObjectUtils.isEmpty(taxPeriod)) {
                return "导入失败:" + "发票状态为非'正常'状态时，标绿字段不允许填入任何值";
            }
        }
        // 抵扣用途不为空时，抵扣状态不能为0
        if (StringUtils.isNotEmpty(deductionPurpose) && "0".equals(deductionFlag)) {
            return "导入失败:" + "抵扣状态为'不可抵扣'状态'时,没有抵扣用途";
        }
        // 抵扣用途不为空时，认证状态不能为空且不能为‘未勾选’状态
        if (StringUtils.isNotEmpty(deductionPurpose) && (StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag) || "未勾选".equals(authenticateFlag))) {
            return "导入失败:" + "抵扣用途不为空时，勾选状态不能为空且不能为‘未勾选’状态";
        }
        // A purpose given as code "1" or as its label, together with a filled non-deductible
        // reason, is contradictory and rejected.
        if (("1".equals(deductionPurpose) || "抵扣".equals(deductionPurpose)) && StringUtils.isNotEmpty(notDeductibleType)) {
            return "导入失败:" + "抵扣用途为'抵扣'时，不抵扣原因必须为空";
        }
        String taxRate = invoice.getString("tax_rate");
        Double taxRateDouble = 0.0;
        if (StringUtils.isNotEmpty(taxRate)) {
            if (!needCheck) {
                try {
                    // Percent text is scaled and written back as a fraction, so "9%" becomes 0.09.
                    // Plain text such as "0.09" is range-checked but left as text, and "9" without
                    // a percent sign is 9.0 and rejected as outside 0 to 1.
                    if (taxRate.endsWith("%")) {
                        taxRate = taxRate.substring(0, taxRate.lastIndexOf('%'));
                        taxRateDouble = Double.parseDouble(taxRate);
                        taxRateDouble = taxRateDouble / 100;
                        invoice.put("tax_rate", taxRateDouble);
                    } else {
                        taxRateDouble = Double.parseDouble(taxRate);
                    }
                    if (taxRateDouble > 1.0 || taxRateDouble < 0.0) {
                        return "导入失败:" + "税率格式有误,税率的值只能在0%到100%之间";
                    }
                } catch (Exception e) {
                    return "导入失败:" + "税率格式有误,税率的格式形如:9%";
                }
            }
        }
        String numObj = invoice.getString("num");
        if (!ObjectUtils.isEmpty(numObj)) {
            if (!needCheck) {
                try {
                    // Quantity text is converted with BigDecimalUtil.transDecimal and stored back
                    // as a BigDecimal; any exception rejects the row.
                    BigDecimal num = BigDecimalUtil.transDecimal(numObj);
                    invoice.put("num", num);
                } catch (Exception e) {
                    return "导入失败:" + "明细数量的格式校验失败";
                }
            }
        }
        try {
            // getBigDecimal throws on non-numeric text, and the catch below turns that into one
            // format message covering all four amounts.
            BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
            BigDecimal totalTaxAmount = invoice.getBigDecimal("total_tax_amount");
            if (!ObjectUtils.isEmpty(effectiveTaxAmount) && !ObjectUtils.isEmpty(totalTaxAmount)) {
                if (!needCheck) {
                    // Effective tax may equal the tax but must not exceed it.
                    if (totalTaxAmount.compareTo(effectiveTaxAmount) < 0) {
                        return "导入失败:" + "有效税额只能小于等于税额";
                    }
                }
            }
            BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");
            BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
            if (!ObjectUtils.isEmpty(invoiceAmount) && !ObjectUtils.isEmpty(totalTaxAmount) && !ObjectUtils.isEmpty(totalAmount)) {
                if (!needCheck) {
                    // compareTo ignores scale, so 100.00 + 13.0 matches a total of 113. Any
                    // difference, even 0.01, rejects the row.
                    BigDecimal invoiceTotalAmount = invoiceAmount.add(totalTaxAmount);
                    if (totalAmount.compareTo(invoiceTotalAmount) != 0) {
                        return "导入失败:" + "价税合计 = 税额 + 不含税金额";
                    }
                }
            }
        } catch (Exception e) {
            return "导入失败:" + "有效税额，税额，不含税金额或价税合计格式不正确";
        }
        // Reached only when every earlier rule passed.
        return checkDeduction(invoice);
    }

    /**
     * 明细信息规则效验
     *
     * @param invoice 校验的数据对象
     * @return 明细提示信息
     */
    private String checkDetailRule(JSONObject invoice) {
        // Returns an empty string, not null, when nothing is wrong. Messages are collected with
        // ';' separators instead of stopping at the first one.
        if (invoice == null) {
            return null;
        }
        String detailMsg = "";
        if (ObjectUtils.isEmpty((Object) invoice.get("total_amount"))) {
            detailMsg = "价税合计为空;";
        }
        // Each field read throws a KDBizException with a field-specific text. The outer catch
        // appends a fixed format message plus that text to whatever was collected so far.
        try {
            BigDecimal num = null;
            BigDecimal unitPrice = null;
            BigDecimal taxAmount = null;
            BigDecimal taxRate = null;
            String goodsCode = null;
            BigDecimal detailAmount = null;
            try {
                num = invoice.getBigDecimal("num");
            } catch (Exception e) {
                throw new KDBizException("获取明细数量出错，数量必须是数字");
            }
            try {
                unitPrice = invoice.getBigDecimal("unit_price");
            } catch (Exception e) {
                throw new KDBizException("获取明细单价出错，单价必须是数字");
            }
            try {
                detailAmount = invoice.getBigDecimal("detail_amount");
            } catch (Exception w) {
                throw new KDBizException("获取明细金额出错，明细金额必须是数字");
            }
            try {
                taxAmount = invoice.getBigDecimal("tax_amount");
            } catch (Exception w) {
                throw new KDBizException("获取明细税额出错，明细税额必须是数字");
            }
            try {
                taxRate = invoice.getBigDecimal("tax_rate");
            } catch (Exception w) {
                throw new KDBizException("获取明细税率出错，税率必须是数字");
            }
            try {
                goodsCode = invoice.getString("goods_code");
            } catch (Exception e) {
                throw new KDBizException("获取税收分类编码出错，税收分类编码为字符串");
            }
            // Called here both for its message and for its effect of blanking deduction fields.
            String deductionFlagResult = checkDeductionFlag(invoice);
            if (StringUtils.isNotEmpty(deductionFlagResult)) {
                detailMsg = detailMsg.concat(deductionFlagResult).concat(";");
            }
            // Reports when only one of quantity and unit price is filled, but the remaining checks
            // still run.
            if ((num == null && unitPrice != null) || (num != null && unitPrice == null)) {
                detailMsg = detailMsg.concat("数量和单价需同时必填或者同时不填" + ";");
            }
            if (num != null && unitPrice != null) {
                // The product, rounded half-up to two decimals, must equal detail_amount exactly;
                // 3 × 1.005 = 3.015 rounds to 3.02. An empty detail_amount here throws and ends in
                // the outer catch's format message.
                BigDecimal multiply = unitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                if (detailAmount.compareTo(multiply) != 0) {
                    detailMsg = detailMsg.concat("数量与单价的的乘积不等于金额" + ";");
                }
            }
            if (num != null && unitPrice != null && taxAmount != null && taxRate != null) {
                // Expected tax is price × quantity × rate rounded to two decimals. With 100 × 2 ×
                // 0.13 = 26.00, a tax_amount of 26.05 passes and 26.07 exceeds the 0.06 tolerance.
                BigDecimal offsetPrice = taxAmount.subtract(
                        unitPrice.multiply(num).multiply(taxRate)
                                .setScale(2, RoundingMode.HALF_UP));
                if (offsetPrice.abs().compareTo(BigDecimal.valueOf(0.06)) > 0) {
                    detailMsg = detailMsg.concat("计算的税额与实际填入的税额的偏差值超过了0.06" + ";");
                }
            }
            if (StringUtils.isNotBlank(goodsCode)) {
                // A wrong length is reported, but the code is still looked up.
                if (goodsCode.length() != 19) {
                    detailMsg = detailMsg.concat("税收分类编码应该为19位长度" + ";");
                }
                QFilter goodsCodeFilter = new QFilter("number", "=", goodsCode);
                // The code must exist by number in bdm_taxrate_code, and a filled tax rate must
                // equal its stored rate under compareTo, so 0.13 and 0.130 match.
                DynamicObject taxRateCodeObj = QueryServiceHelper.queryOne("bdm_taxrate_code",
                        "id, simplecodename, name, taxrate", new QFilter[]{goodsCodeFilter});
                if (ObjectUtils.isEmpty(taxRateCodeObj)) {
                    detailMsg = detailMsg.concat("数据库中找不到该税收分类编码");
                } else if (taxRate != null && taxRate.compareTo(taxRateCodeObj.getBigDecimal("taxrate")) != 0) {
                    detailMsg = detailMsg.concat("录入的税率与数据库中该税收分类编码的下的税率不一致" + ";");
                }
            }
            return detailMsg;
        } catch (Exception e) {
            // Messages collected before the failure are kept, and the exception text is appended
            // after them.
            detailMsg = detailMsg.concat("数量，单价，金额，税率，税收分类编码或税额的格式不正确" + ";" + "错误明细：" + e.getMessage());
            return detailMsg;
        }
    }

    /**
     * 录入抵扣状为不可抵扣状态须置空抵扣状字段
     *
     * @param invoice 校验的数据对象
     * @return 提示信息，无需提示时为null
     */
    private String checkDeductionFlag(JSONObject invoice) {
        // Returns null for types that canDeduction rejects and whenever the user's flag agrees
        // with the system's. The row changes only when the user entered "1" and the system decides
        // "0".
        Long invoiceType = invoice.getLong("invoiceType");
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String userDeductionFlag = invoice.getString("deduction_flag");
            JSONObject invoiceParam = new JSONObject();
            // The system decision takes status, the date as yyyy-MM-dd text, total and detail tax
            // amounts and type; an empty invoice_date is simply left out.
            invoiceParam.put("invoiceStatus", invoice.getString("invoice_status"));
            if (!ObjectUtils.isEmpty(invoice.getDate("invoice_date"))) {
                invoiceParam.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"));
            }
            invoiceParam.put("totalTaxAmount", invoice.get("total_tax_amount"));
            invoiceParam.put("taxAmount", invoice.get("tax_amount"));
            invoiceParam.put("invoiceType", invoiceType);
            String sysDeductionFlag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceParam);
            //如果系统判定不可抵扣，用户却填了可抵扣，取系统判定为准，抵扣字段清除
            if ("1".equals(userDeductionFlag) && "0".equals(sysDeductionFlag)) {
                // deduction_flag itself stays as entered and only the dependent fields are
                // blanked, with the two time fields set to null rather than empty text.
                invoice.put("deduction_purpose", "");
                invoice.put("not_deductible_type", "");
                invoice.put("authenticate_flag", "");
                invoice.put("select_time", null);
                invoice.put("authenticate_time", null);
                invoice.put("tax_period", "");
                return "系统判断该发票不可抵扣，与填入的值不符，保存该发票时已自动清除标绿字段的内容";
            }
        }
        return null;
    }

    /**
     * 预勾选 -> 抵扣用途+税期不允许为空
     * 已勾选 -> 抵扣用途+勾选时间+税期不允许为空
     * 认证 -> 抵扣用途，勾选时间，认证时间，税期不允许为空
     * 旅客运输抵扣为预抵扣或者已抵扣时，税期不允许为空
     *
     * @param invoice 校验的数据对象
     * @return 校验失败信息，通过时为null
     */
    private String checkDeduction(JSONObject invoice) {
        // select_time and authenticate_time are read with getDate, so unparseable text throws out
        // to the row-level catch in doTask instead of returning a message.
        if ("4".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getString("tax_period")) || ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))) {
                return "导入失败:" + "预勾选状态,抵扣用途和税期均不允许为空";
            }
        }
        if ("1".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getDate("select_time")) ||
                    ObjectUtils.isEmpty(invoice.getString("tax_period"))
                    || ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))) {
                return "导入失败:" + "已勾选状态,抵扣用途，勾选时间和税期均不允许为空";
            }
        }
        if ("2".equals(invoice.getString("authenticate_flag")) || "3".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getDate("select_time")) ||
                    ObjectUtils.isEmpty(invoice.getString("tax_period")) ||
                    ObjectUtils.isEmpty(invoice.getString("deduction_purpose")) ||
                    ObjectUtils.isEmpty(invoice.getDate("authenticate_time"))) {
                return "导入失败:" + "认证状态,抵扣用途，勾选时间，税期和认证时间均不允许为空";
            }
        }
        if ("1".equals(invoice.getString("transport_deduction")) || "2".equals(invoice.getString("transport_deduction"))) {
            if (ObjectUtils.isEmpty(invoice.getString("tax_period"))) {
                return "导入失败:" + "旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空";
            }
        }
        return null;
    }

    /**
     * Adds name, start time and user to the result object only; the caller writes it to the cache.
     * The user comes from the captured rc, not from the thread's current context.
     */
    private void cacheImportResult(JSONObject fileImportResult) {
        fileImportResult.put("excel_name", fileName);
        fileImportResult.put("upload_time", new Date());
        fileImportResult.put("operate_user", rc.getUserId());
    }



    /**
     * 必填参数校验
     *
     * @param fieldObject 校验的数据对象
     * @return 是否通过校验
     */
    private Boolean checkRequiredParam(JSONObject fieldObject, Long invoiceType) {
        // Starts as passing. Each type block can only clear the flag, so types without a block
        // always pass.
        Boolean checkFlag = Boolean.TRUE;
        // These paper-style types need code, number, date and total.
        if ((InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType))
                && (StringUtils.isBlank(fieldObject.getString("invoice_code")) ||
                StringUtils.isBlank(fieldObject.getString("invoice_no")) ||
                StringUtils.isBlank(fieldObject.getString("invoice_date")) ||
                StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = Boolean.FALSE;
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            if (StringUtils.isBlank(fieldObject.getString("train_num")) ||
                    StringUtils.isBlank(fieldObject.getString("sequence_no")) ||
                    StringUtils.isBlank(fieldObject.getString("travel_date")) ||
                    StringUtils.isBlank(fieldObject.getString("total_amount")) ||
                    StringUtils.isBlank(fieldObject.getString("passenger_name"))) {
                checkFlag = Boolean.FALSE;
            }
            // After a pass, travel_date is copied to invoice_date so the save sees the date under
            // the common key.
            if (checkFlag) {
                fieldObject.put("invoice_date", fieldObject.getString("travel_date"));
            }
        }
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("eticket_no")) ||
                StringUtils.isBlank(fieldObject.getString("print_num")) ||
                StringUtils.isBlank(fieldObject.getString("invoice_date")) ||
                StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = Boolean.FALSE;
        }
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("invoice_code")) ||
                StringUtils.isBlank(fieldObject.getString("invoice_no")) ||
                StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = Boolean.FALSE;
        }
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("tax_paid_proof_no")) ||
                StringUtils.isBlank(fieldObject.getString("invoice_date")) ||
                StringUtils.isBlank(fieldObject.getString("total_amount")) ||
                StringUtils.isBlank(fieldObject.getString("buyer_tax_no")))) {
            checkFlag = Boolean.FALSE;
        }
        // The customs type needs total_tax_amount instead of a total.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("custom_declaration_no")) ||
                StringUtils.isBlank(fieldObject.getString("invoice_date")) ||
                StringUtils.isBlank(fieldObject.getString("total_tax_amount")))) {
            checkFlag = Boolean.FALSE;
        }
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            if (StringUtils.isBlank(fieldObject.getString("invoice_no")) ||
                    StringUtils.isBlank(fieldObject.getString("invoice_date"))
                    || StringUtils.isBlank(fieldObject.getString("total_amount"))) {
                checkFlag = Boolean.FALSE;
            }
        }
        // For the customs type, total_tax_amount is also copied into total_amount after a pass, so
        // the save finds a total.
        if (checkFlag && InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            if (!ObjectUtils.isEmpty(fieldObject.get("total_tax_amount"))) {
                fieldObject.put("total_amount", fieldObject.get("total_tax_amount"));
            }
        }
        return checkFlag;
    }

    /**
     * excel导入的发票-费用关系
     *
     * @param invoice
     */
    private void saveExpense(JSONObject invoice) {
        // Writes nothing unless serial number, expense number and status are all filled.
        String serialNo = invoice.getString("serial_no");
        String resource = invoice.getString("resource");
        String expenseNum = invoice.getString("expense_num");
        String expenseStatus = invoice.getString("expense_status");
        if (StringUtils.isBlank(serialNo) || StringUtils.isBlank(expenseNum) ||
                StringUtils.isBlank(expenseStatus)) {
            return;
        }
        // 已存在的先删除
        QFilter serialFilet = new QFilter("serial_no", "=", serialNo);
        QFilter resourceFilet = new QFilter("resource", "=", resource);
        // Deleting before inserting keeps one relation per serial number and resource, so
        // re-importing a row replaces its earlier link instead of adding another.
        DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{serialFilet, resourceFilet});
        //导入新的费用单据关联
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
        obj.set("serial_no", serialNo);
        obj.set("resource", resource);
        obj.set("expense_num", expenseNum);
        obj.set("status", expenseStatus);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // 按serial_no更新发票主表的费用关系
        ExpenseService expenseService = new ExpenseService();
        List<String> serialList = new ArrayList<>(1);
        serialList.add(serialNo);
        // The main invoice record is refreshed for this one serial number after the new relation
        // has been saved.
        expenseService.updateInvoiceMain(serialList, null);
    }

    /**
     * excel导入的发票-凭证关系
     *
     * @param invoice
     */
    private static void saveVouch(JSONObject invoice) {
        // Static because it uses no instance state. account_date must already be readable by
        // getDate, which is why doTask converts the yyyyMM text first.
        String serialNo = invoice.getString("serial_no");
        String resource = invoice.getString("resource");
        String vouchNo = invoice.getString("vouch_no");
        Date accountDate = invoice.getDate("account_date");
        if (StringUtils.isBlank(serialNo) || StringUtils.isBlank(vouchNo) || ObjectUtils.isEmpty(accountDate)) {
            return;
        }
        // 已存在的先删除
        QFilter serialFilet1 = new QFilter("billid", "=", serialNo);
        // bill_type "2" is used both to select the old rows and on the new one, so only relations
        // of that bill type for this serial number and resource are replaced.
        QFilter serialFilet2 = new QFilter("bill_type", "=", "2");
        QFilter resourceFilet = new QFilter("resource", "=", resource);
        DeleteServiceHelper.delete("rim_vouch_relation", new QFilter[]{serialFilet1, serialFilet2, resourceFilet});
        //导入新的凭证关联
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
        obj.set("billid", serialNo);
        obj.set("bill_type", "2");
        obj.set("resource", resource);
        obj.set("vouch_no", vouchNo);
        obj.set("account_date", accountDate);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // 按serial_no更新发票主表的凭证关系
        VoucherService voucherService = new VoucherService();
        JSONArray serialList = new JSONArray();
        serialList.add(serialNo);
        voucherService.updateInvoiceMain(serialList);
    }


    /**
     * Maps Excel snake_case keys onto the camelCase keys of the check result, with org becoming
     * org_id. effectiveTaxAmount is always taken from Excel, even when empty, while
     * deductionPurpose and transportDeduction only fill gaps the check left, and allowDeduction is
     * always set to "1".
     */
    private void setVATProperties(JSONObject fieldObject, JSONObject invoice) {
        invoice.put("deductionFlag", fieldObject.get("deduction_flag"));
        invoice.put("selectTime", fieldObject.get("select_time"));
        invoice.put("authenticateFlag", fieldObject.get("authenticate_flag"));
        invoice.put("authenticateTime", fieldObject.get("authenticate_time"));
        invoice.put("taxPeriod", fieldObject.get("tax_period"));
        invoice.put("resource", fieldObject.get("resource"));
        invoice.put("org_id", fieldObject.get("org"));
        invoice.put("tax_org", fieldObject.get("tax_org"));
        // 有效税额以手工填写为准
        invoice.put("effectiveTaxAmount", fieldObject.getBigDecimal("effective_tax_amount"));
        // 查验结果无抵扣用途时，以手工填写为准
        if (StringUtils.isNotBlank(fieldObject.getString("deduction_purpose"))
                && StringUtils.isBlank((Object) invoice.get("deductionPurpose"))) {
            invoice.put("deductionPurpose", fieldObject.getString("deduction_purpose"));
        }
        // 查验结果无旅客运输抵扣时，以手工填写为准
        if (StringUtils.isNotBlank(fieldObject.getString("transport_deduction")) && StringUtils.isBlank((Object) invoice.get("transportDeduction"))) {
            invoice.put("transportDeduction", fieldObject.getString("transport_deduction"));
        }
        // 允许抵扣
        invoice.put("allowDeduction", "1");
    }

    public static Log getLogger() {
        return logger;
    }

    /**
     * Replaces the logger shared by all instances of the task.
     */
    public static void setLogger(Log logger) {
        InvoiceExcelImportTask.logger = logger;
    }

    public RequestContext getRc() {
        return rc;
    }

    /**
     * run and cacheImportResult both read this field, so a new value applies to a run started
     * after the call.
     */
    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The name is also used for the export file name and is put on each checked invoice.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

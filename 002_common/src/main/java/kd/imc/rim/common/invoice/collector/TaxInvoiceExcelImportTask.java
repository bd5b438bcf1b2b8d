/*
 * Imports invoices parsed from a tax-bureau Excel export on a worker thread. Each JSON invoice is
 * normalised (type and status mapped from text, dashes stripped, total computed, detail lines
 * attached), validated, and saved through a save service chosen by its type, and the outcome for
 * its row is written into a new last column of the workbook's first sheet. Progress is shared
 * through CacheHelper as a per-user list of file ids plus one JSON record per file, whose
 * resolve_status goes from "1" to "2" with a download URL, or to "3" on failure.
 * getExcelImportStatus reads that record for the current user's latest file, and run consumes and
 * closes the workbook, so an instance serves one import.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class TaxInvoiceExcelImportTask implements Runnable {
    /**
     * Static and replaceable through setLogger, so a replacement applies to every instance.
     */
    private static Log logger = LogFactory.getLog(TaxInvoiceExcelImportTask.class);
    /**
     * Prefix for the per-user cache key; the user id is appended, and the value is a JSON array of
     * import file ids in the order they were added.
     */
    public static final String excelFileIdCacheKey = "excel_file_id";
    private RequestContext rc;
    private String fileUrl;
    private String fileName;
    /**
     * Each invoice object is modified in place during the import and must carry a "row" index
     * pointing at its row in the first sheet.
     */
    private JSONObject[] invoiceArray;
    /**
     * Detail lines keyed the same way getUniqueKey builds keys, so lookups in doTask match.
     */
    private Map<String, JSONArray> itemMap;
    private Workbook workbook;

    /**
     * Takes the last id in the user's list as the latest import and returns its resolve_status, or
     * "0" when the list, the record or the status is missing. It reads the current thread's
     * RequestContext, so it must run as the same user whose context the task was given.
     */
    public static String getExcelImportStatus() {
        String userId = RequestContext.get().getUserId();
        JSONArray keys = JSONArray.parseArray(CacheHelper.get(excelFileIdCacheKey + userId));
        if (CollectionUtils.isEmpty(keys)) {
            return "0";
        }
        String resultId = keys.getString(keys.size() - 1);
        String resultStr = CacheHelper.get(resultId);
        if (StringUtils.isBlank(resultStr)) {
            return "0";
        }
        JSONObject resultJson = JSONObject.parseObject(resultStr);
        String excelStatus = resultJson.getString("resolve_status");
        if (StringUtils.isBlank(excelStatus)) {
            return "0";
        }
        return excelStatus;
    }


    public TaxInvoiceExcelImportTask(RequestContext rc, JSONObject[] invoiceArray, String fileName, String fileUrl, Workbook workbook, Map<String, JSONArray> itemMap) {
        this.rc = rc;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.invoiceArray = invoiceArray;
        this.workbook = workbook;
        this.itemMap = itemMap;
    }

    @Override
    public void run() {
        // Installs the caller's context on this worker thread before any work, because doTask
        // reads the user id from RequestContext.get() to build its cache keys.
        RequestContext.copyAndSet(rc);
        doTask();
    }


    private void doTask() {

        JSONObject excelImportResult = new JSONObject();
        // Fresh id per run; it is the cache key of this import's record and is appended to the
        // user's list so the status lookup finds it last.
        String fileId = UUID.randomUUID();
        excelImportResult.put("file_num", fileId);
        excelImportResult.put("resolve_status", "1");
        excelImportResult.put("excel_name", fileName);
        excelImportResult.put("upload_time", new Date());
        excelImportResult.put("operate_user", RequestContext.get().getUserId());

        String fileKey = excelFileIdCacheKey + RequestContext.get().getUserId();
        String cache = CacheHelper.get(fileKey);
        JSONArray fileIds;
        if (cache == null) {
            fileIds = new JSONArray();
        } else {
            fileIds = JSONArray.parseArray(cache);
        }
        if (!fileIds.contains(fileId)) {
            fileIds.add(fileId);
            // Both entries use the same 864000 lifetime, so the list and the record expire
            // together unless rewritten.
            CacheHelper.put(fileKey, fileIds.toJSONString(), 864000);
        }
        CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);

        ByteArrayOutputStream os = null;
        InputStream fin = null;
        try {
            // Result column: a header row with 8 cells gives writeCellNum 8, so each row's outcome
            // lands at cell index 8 beside the data.
            Sheet firstSheet = workbook.getSheetAt(0);
            Row paramRow = firstSheet.getRow(0);
            int writeCellNum = paramRow.getPhysicalNumberOfCells();
            paramRow.createCell(writeCellNum).setCellValue("导入结果");
            for (JSONObject invoice : invoiceArray) {
                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                String eleInvoiceNo = invoice.getString("eleInvoiceNo");
                invoiceCode = Optional.ofNullable(invoiceCode).orElse("");
                invoiceNo = Optional.ofNullable(invoiceNo).orElse("");
                eleInvoiceNo = Optional.ofNullable(eleInvoiceNo).orElse("");
                // The same null-to-empty and dash stripping as getUniqueKey, so numbers like
                // "123-45" become "12345" before typing and lookup.
                invoiceCode = invoiceCode.replace("-", "");
                invoiceNo = invoiceNo.replace("-", "");
                eleInvoiceNo = eleInvoiceNo.replace("-", "");
                String invoiceType = getInvoiceType(invoice.getString("invoiceType"), invoiceCode, invoiceNo);

                // Types 26 and 27 carry no invoice code; their number comes from eleInvoiceNo, and
                // the code is cleared before the duplicate query and the save.
                if ("26".equals(invoiceType) || "27".equals(invoiceType)) {
                    invoice.put("invoiceCode", "");
                    invoiceNo = eleInvoiceNo;
                    invoice.put("invoiceNo", eleInvoiceNo);
                }

                invoice.put("invoiceType", invoiceType);
                String invoiceStatus = getInvoiceStatus(invoice.getString("invoiceStatus"));
                invoice.put("invoiceStatus", invoiceStatus);

                BigDecimal totalAmount = BigDecimal.ZERO;
                BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"));
                BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
                // Example: invoiceAmount -100.00 and totalTaxAmount -13.00 give totalAmount
                // -113.00, which sets type to "1" below.
                totalAmount = invoiceAmount.add(totalTaxAmount);
                invoice.put("totalAmount", totalAmount);
                String invoiceDate = invoice.getString("invoiceDate");
                // Keeps only the first 10 characters, trimming a time part that follows the date.
                if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate.length() > 10) {
                    invoice.put("invoiceDate", invoiceDate.substring(0, 10));
                }

                String type = "0";
                if (null != totalAmount && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                    type = "1";
                }
                invoice.put("type", type);

                // Computed after the fields above are rewritten; for types 26 and 27 the
                // electronic number is still present, so the key is that number.
                String uniqueKey = getUniqueKey(invoice);
                JSONArray items = itemMap.get(uniqueKey);
                if (!CollectionUtils.isEmpty(items)) {
                    if ("15".equals(invoiceType)) {
                        // 明细列转换为车牌号、起止日期
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            item.put("vehPlate", item.get("specModel"));
                            item.put("specModel", item.get("unit"));
                            item.put("startDate", item.get("num"));
                            item.put("endDate", item.get("unitPrice"));
                            item.remove("unit");
                            item.remove("num");
                            item.remove("unitPrice");
                        }
                    }
                    ConvertFieldUtil.setDisCountType(items, type);
                    invoice.put("items", items);
                }
                String remark = invoice.getString("remark");
                // Marks the invoice as issued on someone's behalf only when the seller name
                // contains "税务局" and the remark contains "代开"; the seller info from the remark is
                // applied afterwards in every case.
                if (StringUtils.contains(invoice.getString("salerName"), "税务局") && StringUtils.contains(remark, "代开")) {
                    invoice.put("proxyMark", "1");
                }
                ConvertFieldUtil.setProxySalerInfoByRemark(invoice);
                //处理负数发票的原发票代码号码
                if ("1".equals(type)) {
                    JSONObject originInfo = TaxInvoiceConvertUtil.getOriginDmHm(remark);
                    if (null != originInfo) {
                        invoice.put("originalInvoiceCode", originInfo.getString("originalInvoiceCode"));
                        invoice.put("originalInvoiceNo", originInfo.getString("originalInvoiceNo"));
                    }
                }
                Row resultRow = firstSheet.getRow(invoice.getInteger("row"));

                // A non-null result means a required field failed; its message becomes the row's
                // outcome and the invoice is skipped.
                ApiResult apiResult = InvoiceCheckUtils.checkMust(invoice, false, false);
                if (apiResult != null) {
                    resultRow.createCell(writeCellNum).setCellValue(apiResult.getMessage());
                    continue;
                }
                // Uses the values stored on the invoice, which for types 26 and 27 means an empty
                // code with the electronic number. Only an existing record whose check_status is
                // "1" stops the row; any other match carries on to save.
                DynamicObject mainObj = getMainObj(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"));
                if (null != mainObj) {
                    if ("1".equals(mainObj.getString("check_status"))) {
                        resultRow.createCell(writeCellNum).setCellValue("已存在已验发票");
                        continue;
                    }
                }
                invoice.put("checkStatus", "4");
                invoice.put("resource", CollectTypeEnum.PC_TAX_IMPORT.getName());
                invoice.put("collect_type", CollectTypeEnum.PC_TAX_IMPORT.getCode());
                // From here invoiceType on the JSON is the Long type id instead of the string code
                // used earlier.
                Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                invoice.put("invoiceType", invoiceTypeLong);
                // Types that need detail lines are rejected here when itemMap had none for the
                // key.
                if (InputInvoiceTypeEnum.needItems(invoiceTypeLong) && CollectionUtils.isEmpty(items)) {
                    resultRow.createCell(writeCellNum).setCellValue("缺少发票明细");
                    continue;
                }
                // Exceptions are caught for each row, so one failed save writes its message into
                // that row and the loop continues with the next invoice.
                try {
                    InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceTypeLong + "");
                    if (saveService != null) {
                        // 对清单发票标记清单标志
                        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceTypeLong)) {
                            RecognitionCheckHelper.markSaleListByCheckResult(invoice);
                        }

                        InvoiceSaveResult save = saveService.save(invoice);
                        invoice.put("serialNo", save.getSerialNo());

                        // Read after the save, so the flag counts whether it was set by the
                        // earlier marking step or by the save itself.
                        String isSaleListInvoice = invoice.getString("isSaleListInvoice");
                        if ("1".equals(isSaleListInvoice)) {
                            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                            recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
                        }
                    } else {
                        resultRow.createCell(writeCellNum).setCellValue("保存失败");
                        continue;
                    }
                } catch (Exception e) {
                    resultRow.createCell(writeCellNum).setCellValue("保存失败" + e.getMessage());
                    logger.error("保存失败" + invoiceCode + invoiceNo, e);
                    continue;
                }

                resultRow.createCell(writeCellNum).setCellValue("导入成功");
            }

            // Runs only after every invoice has been handled; the annotated workbook is written to
            // memory and uploaded to the temporary file cache.
            os = new ByteArrayOutputStream();
            byte[] bytes = null;
            workbook.write(os);
            bytes = os.toByteArray();

            String exportFileName = DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_导入结果_" + fileName;
            fin = new ByteArrayInputStream(bytes);

            // Lifetime 86400 * 10, the same figure as the 864000 used for the cache records.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, 86400 * 10);

            // Status "2" and the URL are written only after a successful upload, so a poller never
            // sees "2" without a link.
            excelImportResult.put("resolve_status", "2");
            excelImportResult.put("url", url);
            excelImportResult.put("export_file_name", url);
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);

        } catch (IOException e) {
            logger.error("解析excel异常：", e);
            excelImportResult.put("resolve_status", "3");
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);
            throw new MsgException(e, "导入的数据格式有误，请使用税局下载的excel导入：" + e.getMessage());
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            excelImportResult.put("resolve_status", "3");
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 864000);
            throw new MsgException(e, "导入的数据格式有误，请使用税局下载的excel导入：" + e.getMessage());
        } finally {
            // The workbook is closed here on every path, so the same task instance cannot be run
            // again.
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(workbook);

        }


    }

    /**
     * 取发票唯一值
     */
    public static String getUniqueKey(JSONObject invoiceJson) {
        // Example: invoiceCode "123-45", invoiceNo "678" and no eleInvoiceNo give "12345678"; any
        // non-empty eleInvoiceNo is returned alone, ignoring code and number.
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");
        String eleInvoiceNo = invoiceJson.getString("eleInvoiceNo");
        invoiceCode = Optional.ofNullable(invoiceCode).orElse("");
        invoiceNo = Optional.ofNullable(invoiceNo).orElse("");
        eleInvoiceNo = Optional.ofNullable(eleInvoiceNo).orElse("");
        invoiceCode = invoiceCode.replace("-", "");
        invoiceNo = invoiceNo.replace("-", "");
        eleInvoiceNo = eleInvoiceNo.replace("-", "");

        if (StringUtil.isNotEmpty(eleInvoiceNo)) {
            return eleInvoiceNo;
        } else {
            return invoiceCode + invoiceNo;
        }
    }

    /**
     * Checks run in a fixed order, so "作废" wins over later words: text with both "作废" and "红冲"
     * gives "2", "红冲" alone gives "3", and "部分红冲" gives "7". Empty or unmatched text gives "0".
     */
    private static String getInvoiceStatus(String status) {
        String invoiceStatus = "0";

        if (StringUtils.isNotEmpty(status)) {
            if (StringUtils.contains(status, "作废")) {
                invoiceStatus = "2";
            } else if (StringUtils.contains(status, "异常")) {
                invoiceStatus = "4";
            } else if (StringUtils.contains(status, "红冲")) {
                invoiceStatus = "3";
                if (StringUtils.contains(status, "部分")) {
                    invoiceStatus = "7";
                }
            }
        }

        return invoiceStatus;
    }

    /**
     * Order matters: text containing "电子普通" yields "1" before the "增值税普通发票" test is reached, and
     * "电子发票" with "普通" yields "26". Results "1" and "3" are then replaced by what checkInvoiceType
     * derives from code and number. Empty or unmatched text returns "".
     */
    private static String getInvoiceType(String invoiceType, String invoiceCode, String invoiceNo) {
        String awsType = "";
        if (StringUtils.isNotEmpty(invoiceType)) {
            if (StringUtils.contains(invoiceType, "电子普通")) {
                awsType = "1";
            } else if (StringUtils.contains(invoiceType, "电子专用")) {
                awsType = "2";
            } else if (StringUtils.contains(invoiceType, "电子发票") && StringUtils.contains(invoiceType, "普通")) {
                awsType = "26";
            } else if (StringUtils.contains(invoiceType, "电子发票") && StringUtils.contains(invoiceType, "专用")) {
                awsType = "27";
            } else if (StringUtils.contains(invoiceType, "增值税普通发票")) {
                awsType = "3";
            } else if (StringUtils.contains(invoiceType, "增值税专用发票")) {
                awsType = "4";
            } else if (StringUtils.contains(invoiceType, "机动车")) {
                awsType = "12";
            } else if (StringUtils.contains(invoiceType, "二手车")) {
                awsType = "13";
            }
            if ("1".equals(awsType) || "3".equals(awsType)) {
                awsType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            }
        }

        return awsType;
    }

    /**
     * Selects only check_status from rim_invoice for the code and number pair; a null result means
     * no record exists and the caller goes on to save.
     */
    private static DynamicObject getMainObj(String invoiceCode, String invoiceNo) {
        QFilter qFilter = new QFilter("invoice_code", "=", invoiceCode).and("invoice_no", "=", invoiceNo);
        return QueryServiceHelper.queryOne("rim_invoice", "check_status", qFilter.toArray());
    }


    public static Log getLogger() {
        return logger;
    }

    public static void setLogger(Log logger) {
        TaxInvoiceExcelImportTask.logger = logger;
    }

    public RequestContext getRc() {
        return rc;
    }

    /**
     * Has effect only before run, since run copies this context once at the start.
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

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

/*
 * Pre-selects deductible input invoices and passenger-transport tickets for a tax period and marks
 * them as selected. queryInvoice gathers candidates in five filtered groups, keyed by type.
 * readyDeductSelect and readyDeductTransport re-read the chosen serial numbers, drop those whose
 * current flags no longer qualify, and send the rest to DeductInvoiceOperateService.
 * recognitionExcel reads an uploaded workbook, and selectSubmit turns each data row into query
 * filters, finds the invoice and dispatches by sheet name to vatSelect, trainSelect or
 * elecTrainSelect, which validate through checkValid and write a result cell. selectInvoiceArray
 * handles one scanned invoice, and recognitionReadySelect queues work on a shared static
 * two-thread pool.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.deduction.impl.RecognitionReadySelectTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 预勾选服务类
 */
public class ReadyDeductSelectSerive {
    /**
     * Message texts returned in the desc field and written into the result column of an imported
     * sheet; SELECT_SUCCESS and SELECT_NOTFOUND are the ones written by the methods below.
     */
    public static final String SELECT_SUCCESS = "预勾选成功";
    public static final String SELECT_FAIL = "预勾选失败";
    public static final String SELECT_NOTFOUND = "系统中不存在该发票，请检查发票代码号码是否正确。";
    public static final String SELECT_ILLEGAL = "不符合预勾选条件";
    private static Log logger = LogFactory.getLog(ReadyDeductSelectSerive.class);
    /**
     * Static, so all instances share one pool created with a size of 2; each
     * recognitionReadySelect call submits one task to it and does not wait for the task.
     */
    private static ThreadPool recognitionThreadPool = ThreadPools.newFixedThreadPool("scanner_recognitionSelect_pool",
            2);

    /**
     * 根据条件查询发票信息
     *
     * @param endDate  时间段最后一天
     * @param orgId    核算组织id
     * @param taxNo    纳税人编号
     * @param taxOrgId 申报组织id
     * @return
     */
    public Map<String, List<Map<String, Object>>> queryInvoice(Date endDate, Long orgId, String taxNo, Long taxOrgId, String mainFields) {
        // Filled by all five queries below through putTypeInvoiceMap, so groups whose rows map to
        // the same type string end up in one list.
        Map<String, List<Map<String, Object>>> typeInvoiceMap = new HashMap<>();
        //公共查询条件
        QFilter invoiceDateFilter = new QFilter("invoice_date", "<=", endDate);
        // Only invoices with a tax amount strictly above zero are candidates, in every group.
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // Stays null when no organisation id is given, and the null slot is still passed inside
        // each filter array below.
        QFilter orgFilter = null;
        if (orgId != null) {
            orgFilter = new QFilter("org", "=", orgId);
        }
        QFilter taxOrgFilter = null;
        if (taxOrgId != null) {
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }
        // Every group requires deduction_flag "1", the same value checkValid later demands.
        QFilter deductionFlagFilter = new QFilter("deduction_flag", "=", "1");
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()});
        // The success check statuses apply only to the first two groups; the transport, customs
        // and electric groups are queried without them.
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        // Flags "0" or "4" are accepted in groups 1, 4 and 5; groups 2 and 3 do not filter on
        // authenticate_flag at all.
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[]{"0", "4"});
        // Used only in groups 1 and 2.
        QFilter invoiceStatusFilter = new QFilter("invoice_status", "in", new String[]{"0", "7"});
        QFilter deleteFilter = new QFilter("delete", "=", "1");
        // One service instance serves all five queries.
        DeductInvoiceOperateService invoiceOperateService = new DeductInvoiceOperateService();

        //1.专用发票、通行费发票、机动车销售统一发票
        QFilter[] qFilters = new QFilter[]{invoiceDateFilter, orgFilter, deductionFlagFilter,
                authenticateFlagFilter, invoiceTypeFilter, invoiceStatusFilter,
                deleteFilter, taxOrgFilter, taxAmountFilter, checkFilter};

        // Group 1 goes through the VAT query; group 3 later uses the non-VAT query instead.
        List<Map<String, Object>> vatDeductCollection = invoiceOperateService.queryVatDeductInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(vatDeductCollection, typeInvoiceMap);

        //2.电子普通发票数据
        invoiceTypeFilter = new QFilter("invoice_type", "=",
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        // Transport deduction "0" or "2" is required for the ordinary electronic group and the
        // ticket group.
        QFilter transportDeductionFilter = new QFilter("transport_deduction", "in", new String[]{"0", "2"});
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter,
                deductionFlagFilter, invoiceTypeFilter, invoiceStatusFilter,
                transportDeductionFilter, deleteFilter, taxOrgFilter, taxAmountFilter, checkFilter};

        List<Map<String, Object>> ordinaryInvoices = invoiceOperateService.queryVatDeductInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(ordinaryInvoices, typeInvoiceMap);

        //3.火车票、飞机行程单、公路汽车票、轮船票
        invoiceTypeFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), InputInvoiceTypeEnum.AIR_INVOICE.getCode(),
                InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(), InputInvoiceTypeEnum.BOAT_INVOICE.getCode()});
        // The ticket group drops the check status, invoice status and authenticate flag filters
        // that the VAT groups carry.
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter,
                deductionFlagFilter, invoiceTypeFilter,
                transportDeductionFilter, deleteFilter, taxOrgFilter, taxAmountFilter};
        List<Map<String, Object>> noVatInvoices = invoiceOperateService.queryNoVatDedectInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(noVatInvoices, typeInvoiceMap);

        //4.海关专用缴款书数据
        invoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.HGJKS.getCode());
        // Customs and electric invoices also need a non-empty buyer tax number.
        QFilter buyerTaxNoFilter = new QFilter("buyer_tax_no", "!=", "");
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter, deductionFlagFilter, authenticateFlagFilter,
                invoiceTypeFilter, deleteFilter, taxOrgFilter, taxAmountFilter, buyerTaxNoFilter};

        List<Map<String, Object>> customInvoices = invoiceOperateService.queryVatDeductInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(customInvoices, typeInvoiceMap);

        //5.全电发票数据
        invoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        // Same filter set as the customs group; only the invoice type differs.
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter, deductionFlagFilter, authenticateFlagFilter,
                invoiceTypeFilter, deleteFilter, taxOrgFilter, taxAmountFilter, buyerTaxNoFilter};

        List<Map<String, Object>> electricInvoices = invoiceOperateService.queryVatDeductInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(electricInvoices, typeInvoiceMap);

        return typeInvoiceMap;
    }

    /**
     * Groups rows by the string InputInvoiceTypeEnum.getAwsType returns for each row's
     * invoice_type. getOrDefault hands back the stored list when one exists, so a new list is
     * stored only on the first row of a type; for two rows of one type, the first creates and puts
     * the list and the second appends to it. A null or empty input leaves the map untouched.
     */
    private void putTypeInvoiceMap(List<Map<String, Object>> deductCollection, Map<String, List<Map<String, Object>>> typeInvoiceMap) {
        if (!CollectionUtils.isEmpty(deductCollection)) {
            for (Map<String, Object> map : deductCollection) {
                String invoiceType = InputInvoiceTypeEnum.getAwsType(map.get("invoice_type"));
                List<Map<String, Object>> invoiceList = typeInvoiceMap.getOrDefault(invoiceType, new ArrayList<>());
                invoiceList.add(map);
                typeInvoiceMap.put(invoiceType, invoiceList);
            }
        }
    }

    /**
     * 预勾选
     *
     * @param taxDeductInvoiceArray 前台选中勾选数据
     * @param transportDeduction    预勾选标识
     * @param taxPeriod             勾选所属期
     * @param batchNo               批次号
     * @return selectCount 预勾选数量
     */
    public int readyDeductSelect(JSONArray taxDeductInvoiceArray, String transportDeduction, Date taxPeriod, String batchNo) {
        // Mode "-5" unless transportDeduction is "4", in which case "5" is used for both the
        // update and the saved record.
        int selectCount = 0;
        String deductibleMode = "-5";
        if (!CollectionUtils.isEmpty(taxDeductInvoiceArray)) {
            // One serial number per selected entry; an entry without serial_no adds null here.
            List<String> readySelectSerialNos = new ArrayList<>(4);
            for (int i = 0; i < taxDeductInvoiceArray.size(); i++) {
                readySelectSerialNos.add(taxDeductInvoiceArray.getJSONObject(i).getString("serial_no"));
            }

            //过滤掉不符合的发票数据
            QFilter filter1 = new QFilter("serial_no", "in", readySelectSerialNos);
            // Current flags are read again from rim_invoice, so a serial number missing from the
            // table is dropped by the filter below.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no,authenticate_flag", new QFilter[]{filter1});
            List<String> serialNos = null;
            // With "4", rows flagged "0" or "4" qualify; otherwise only "4". Example: rows A with
            // "0" and B with "4" keep both under "4", but only B for any other value.
            if ("4".equals(transportDeduction)) {
                deductibleMode = "5";
                serialNos = collection.stream().filter(s -> "0".equals(s.getString("authenticate_flag")) || "4".equals(s.getString("authenticate_flag"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            } else {
                serialNos = collection.stream().filter(s -> "4".equals(s.getString("authenticate_flag"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            }

            // Entries are removed from the caller's array in place, so after the call the caller
            // holds only the entries that were submitted.
            Iterator<Object> iterator = taxDeductInvoiceArray.iterator();
            while (iterator.hasNext()) {
                // Serialising and parsing again yields a JSONObject whatever type the array
                // element has, so getString works on it.
                JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(iterator.next()));
                if (!serialNos.contains(invoice.getString("serial_no"))) {
                    iterator.remove();
                }
            }

            // Checked again because filtering may have removed every entry; the count returned is
            // the number of survivors.
            if (!CollectionUtils.isEmpty(taxDeductInvoiceArray)) {
                DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                selectCount += taxDeductInvoiceArray.size();
                // The update runs before the select records are saved, and both use the same mode.
                operateService.updateBatchSelectedInvoice(taxDeductInvoiceArray, deductibleMode);
                //保存预勾选记录
                saveSelectAccount(batchNo, taxDeductInvoiceArray, deductibleMode, taxPeriod);
            }
        }
        return selectCount;
    }

    /**
     * 预抵扣
     *
     * @param transportDeductSerialNos 前台选中勾选的序列号
     * @param transportDeduction       预抵扣标识
     * @param taxPeriod                勾选所属期
     * @param batchNo                  批次号
     * @return
     */
    public int readyDeductTransport(List<String> transportDeductSerialNos, String transportDeduction, Date taxPeriod, String batchNo) {
        // Returns how many serial numbers survive filtering and are submitted; zero for null or
        // empty input.
        int selectCount = 0;
        if (!CollectionUtils.isEmpty(transportDeductSerialNos)) {
            //过滤掉不符合的发票数据
            QFilter filter2 = new QFilter("serial_no", "in", transportDeductSerialNos);
            // Reloads transport_deduction for the given serial numbers; ones not found in
            // rim_invoice are dropped below.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no,transport_deduction", new QFilter[]{filter2});
            List<String> serialNos = null;
            // With "2", rows whose transport_deduction is "0" or "2" qualify; otherwise only "2".
            if ("2".equals(transportDeduction)) {
                serialNos = collection.stream().filter(s -> "0".equals(s.getString("transport_deduction")) || "2".equals(s.getString("transport_deduction"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            } else {
                serialNos = collection.stream().filter(s -> "2".equals(s.getString("transport_deduction"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            }
            // Removes from the caller's list through its iterator, so the list passed in must
            // support removal.
            Iterator<String> iterator = transportDeductSerialNos.iterator();
            while (iterator.hasNext()) {
                String serialno = iterator.next();
                if (!serialNos.contains(serialno)) {
                    iterator.remove();
                }
            }

            if (!CollectionUtils.isEmpty(transportDeductSerialNos)) {
                DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                selectCount += transportDeductSerialNos.size();
                // Mode becomes "5" only for transportDeduction "2", and "-5" otherwise.
                String deductibleMode = "-5";
                if ("2".equals(transportDeduction)) {
                    deductibleMode = "5";
                }
                // Submits the filtered list together with the original flag, the period and the
                // mode; the last argument is always "1" here, as in trainSelect.
                operateService.transportDeductBySerialNo(transportDeductSerialNos, transportDeduction, taxPeriod, deductibleMode, "1");
            }
        }
        return selectCount;
    }

    /**
     * 通过excel识别发票信息
     *
     * @param url
     * @param fileName
     * @param taxPeriod
     * @return JSONObject downloadPath  导入结果文件路径 url
     */
    public JSONObject recognitionExcel(String url, String fileName, Long orgId, Long taxOrgId, Date taxPeriod) {
        // Stays empty unless the annotated workbook is written and stored, in which case
        // downloadPath holds its URL.
        JSONObject result = new JSONObject();
        String exportFileName = "导入结果_" + fileName;

        FileService service = FileServiceFactory.getAttachmentFileService();
        // The uploaded file is read from the attachment file service by its URL; the stream is
        // closed in the finally block.
        InputStream fileInputStream = service.getInputStream(url);
        Workbook workbook = null;
        try {

            // The format is chosen by file extension; a name with neither extension leaves
            // workbook null and the method returns an empty result.
            if (FileUtils.checkFileType(fileName, "xlsx")) {
                workbook = new XSSFWorkbook(fileInputStream);
            } else if (FileUtils.checkFileType(fileName, "xls")) {
                // An .xls upload is buffered in memory so it can be read twice: HSSFWorkbook
                // throws OfficeXmlFileException when the content is really OOXML, and the second
                // copy is then opened as XSSF.
                ByteArrayOutputStream baos = FileUtils.cloneInputStream(fileInputStream);
                InputStream copyInputStream1 = new ByteArrayInputStream(baos.toByteArray());
                InputStream copyInputStream2 = new ByteArrayInputStream(baos.toByteArray());
                try {
                    workbook = new HSSFWorkbook(copyInputStream1);
                } catch (OfficeXmlFileException oxfe) {
                    workbook = new XSSFWorkbook(copyInputStream2);
                }
            }
            if (Objects.nonNull(workbook)) {
                int sheetCounts = workbook.getNumberOfSheets();

                // Every sheet is processed, and one sheet's results are written into its own rows.
                for (int i = 0; i < sheetCounts; i++) {
                    Sheet sheetAt = workbook.getSheetAt(i);
                    //取第一行，第一列的模板参数
                    String tableParamStr = sheetAt.getRow(0).getCell(0).getStringCellValue();
                    String[] tableParams = tableParamStr.split("#");
                    if (tableParams.length != 2) {
                        throw new MsgException("0001", "模板格式有误，请按照下载的excel模板填写");
                    }
                    String entityName = tableParams[1].trim();

                    // Row index 2 holds the field names; row 3 takes the result header and data
                    // rows start at index 4 in selectSubmit.
                    Row filedNameRow = sheetAt.getRow(2);
                    // getLastCellNum is one past the last cell index, so this loop also visits
                    // empty cells inside the row.
                    int lastCellNum = filedNameRow.getLastCellNum();//总列数
                    List<String> fieldNameList = new ArrayList<>(lastCellNum);
                    for (int j = 0; j < lastCellNum; j++) {
                        String fieldName = ExcelHelper.getStringValueFromCell(filedNameRow.getCell(j));
                        fieldNameList.add(fieldName);
                    }

                    //将结果输出在excel
                    Row validrow = sheetAt.getRow(2);
                    // The header goes at the count of physically present cells, while selectSubmit
                    // writes row results at getLastCellNum; the two columns match when the
                    // field-name row has no empty gaps.
                    int writeCellNum = validrow.getPhysicalNumberOfCells();
                    Row descRow = sheetAt.getRow(3);
                    descRow.createCell(writeCellNum).setCellValue("导入结果");

                    //逐行预勾选并写入结果列
                    selectSubmit(entityName, sheetAt, fieldNameList, orgId, taxOrgId, taxPeriod);
                }

                // The workbook, now carrying result cells, is serialised in memory; if writing
                // fails bytes stays null and no download path is returned.
                byte[] bytes = null;
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    workbook.write(os);
                    bytes = os.toByteArray();
                } catch (IOException e) {
                    logger.error("导出Excel失败", e);
                }
                if (Objects.nonNull(bytes)) {
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        // The file is stored in the temporary file cache under the prefixed name,
                        // with 5000 passed as the last argument, and the returned URL becomes
                        // downloadPath.
                        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, in, 5000);
                        result.put("downloadPath", urls);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a template error or a date parse error from selectSubmit, is
            // logged and yields the result as built so far, usually without downloadPath.
            logger.error("导出Excel失败", e);
            return result;
        } finally {
            // Both resources are closed on every path, success or failure.
            if (workbook != null) {
                safeCloseWorkBook(workbook);
            }
            if (fileInputStream != null) {
                safeCloseFileInputStream(fileInputStream);
            }
        }
        return result;
    }

    /**
     * Close failures are swallowed so that they cannot replace the result or an earlier exception.
     */
    private void safeCloseFileInputStream(InputStream fileInputStream) {
        try {
            fileInputStream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Same as the stream close: an IOException from closing is ignored.
     */
    private void safeCloseWorkBook(Workbook workbook) {
        try {
            workbook.close();
        } catch (IOException ignored) {
        }
    }


    /**
     * 增值税抵扣联预勾选
     *
     * @param isExcel
     * @param rowInfo
     * @return JSONObject errcode  错误代码 0000：预勾选成功，0001：预勾选失败
     * desc     提示
     */
    public JSONObject vatSelect(Boolean isExcel, Map<String, Object> rowInfo, DynamicObject mainInfo, Long orgId, Long taxOrgId, Date taxPeriod, String batchNo) {
        // Returns errcode "0000" with the success text, or "0001" with the checkValid message; the
        // specific checkValid code is not passed on.
        JSONObject vatSelectResult = new JSONObject();
        JSONArray taxDeductInvoiceArray = new JSONArray();
        StringBuilder stringBuffer = new StringBuilder();
        //发票序列号
        String serial_no = mainInfo.getString("serial_no");
        // Validation runs first; the update and record saving only happen on "0000".
        JSONObject object = checkValid(mainInfo, taxPeriod, orgId, taxOrgId);
        if ("0000".equals(object.get("errcode"))) {
            JSONObject submitObject = new JSONObject();
            submitObject.put("serial_no", serial_no);
            submitObject.put("invoice_type", mainInfo.getString("invoice_type"));
            submitObject.put("deduction_purpose", mainInfo.getString("deduction_purpose"));
            submitObject.put("not_deductible_type", mainInfo.getString("not_deductible_type"));
            submitObject.put("invoice_code", mainInfo.getString("invoice_code"));
            submitObject.put("invoice_no", mainInfo.getString("invoice_no"));
            // A zero effective tax amount is replaced by the total tax amount; compareTo treats
            // 0.00 as zero, so an effective value of 0.00 with a total of 13.00 submits 13.00. A
            // null string here makes the BigDecimal constructor throw.
            String effective_tax_amount = mainInfo.getString("effective_tax_amount");
            BigDecimal eta = new BigDecimal(effective_tax_amount);
            if (eta.compareTo(BigDecimal.ZERO) == 0) {
                effective_tax_amount = mainInfo.getString("total_tax_amount");
            }
            submitObject.put("effective_tax_amount", effective_tax_amount);
            // The period is sent as a six-digit year-month string.
            submitObject.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
            submitObject.put("authenticate_flag", "4");
            taxDeductInvoiceArray.add(submitObject);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            // This path always uses mode "5", unlike readyDeductSelect, which chooses between "5"
            // and "-5".
            operateService.updateBatchSelectedInvoice(taxDeductInvoiceArray, "5");
            //保存预勾选记录
            saveSelectAccount(batchNo, taxDeductInvoiceArray, "5", taxPeriod);
            // isExcel is unboxed here, so it must not be null; when true, rowInfo must hold the
            // row and the result column index under "row" and "lastCellNum".
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue(SELECT_SUCCESS);
            }
            vatSelectResult.put("errcode", "0000");
            vatSelectResult.put("desc", SELECT_SUCCESS);
        } else {
            // The failure text comes straight from checkValid and is also written into the row's
            // result cell for Excel input.
            stringBuffer.append((String) object.get("desc"));
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue((String) object.get("desc"));
            }
            vatSelectResult.put("errcode", "0001");
            vatSelectResult.put("desc", stringBuffer.toString());
        }
        return vatSelectResult;
    }

    /**
     * 火车票等旅客运输票据预抵扣
     *
     * @param isExcel
     * @param rowInfo
     * @return
     */
    public JSONObject trainSelect(Boolean isExcel, Map<String, Object> rowInfo, DynamicObject mainInfo, Long orgId, Long taxOrgId, Date taxPeriod, String batchNo) {
        // Follows vatSelect, but a passing ticket goes through transportDeductBySerialNo as a
        // one-element list instead of updateBatchSelectedInvoice.
        JSONObject trainSelectResult = new JSONObject();
        StringBuilder stringBuffer = new StringBuilder();
        //发票序列号
        List<String> serialNos = Lists.newArrayList();
        String serial_no = mainInfo.getString("serial_no");
        JSONObject object = checkValid(mainInfo, taxPeriod, orgId, taxOrgId);
        if ("0000".equals(object.get("errcode"))) {
            serialNos.add(serial_no);
            logger.info("本次扫描仪旅客运输预勾选的序列号：" + serialNos);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            // Fixed arguments: transport flag "2", mode "5" and "1", the same values
            // readyDeductTransport uses for flag "2".
            operateService.transportDeductBySerialNo(serialNos, "2", taxPeriod, "5", "1");
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue(SELECT_SUCCESS);
            }

            trainSelectResult.put("errcode", "0000");
            trainSelectResult.put("desc", SELECT_SUCCESS);
        } else {
            stringBuffer.append((String) object.get("desc"));
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue((String) object.get("desc"));
            }
            trainSelectResult.put("errcode", "0001");
            trainSelectResult.put("desc", stringBuffer.toString());
        }
        return trainSelectResult;
    }

    /**
     * 旅客运输电子发票预勾选
     *
     * @param isExcel
     * @param rowInfo
     * @return
     */
    public JSONObject elecTrainSelect(Boolean isExcel, Map<String, Object> rowInfo, DynamicObject mainInfo, Long orgId, Long taxOrgId, Date taxPeriod, String batchNo) {
        // Identical in flow and submitted arguments to trainSelect; only the log text differs.
        JSONObject elecSelectResult = new JSONObject();
        StringBuilder stringBuffer = new StringBuilder();
        //发票序列号
        List<String> serialNos = Lists.newArrayList();
        String serial_no = mainInfo.getString("serial_no");
        JSONObject object = checkValid(mainInfo, taxPeriod, orgId, taxOrgId);
        if ("0000".equals(object.get("errcode"))) {
            serialNos.add(serial_no);
            logger.info("本次扫描仪旅客运输电子票预勾选序列号：" + serialNos);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            // Submits the single serial number with transport flag "2", mode "5" and "1", as
            // trainSelect does.
            operateService.transportDeductBySerialNo(serialNos, "2", taxPeriod, "5", "1");
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue(SELECT_SUCCESS);
            }

            elecSelectResult.put("errcode", "0000");
            elecSelectResult.put("desc", SELECT_SUCCESS);
        } else {
            stringBuffer.append((String) object.get("desc"));
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue((String) object.get("desc"));
            }
            elecSelectResult.put("errcode", "0001");
            elecSelectResult.put("desc", stringBuffer.toString());
        }
        return elecSelectResult;
    }

    /**
     * 预勾选发票
     *
     * @param invoice
     * @param orgId
     * @param taxOrgId
     * @param taxPeriod
     * @return
     */
    public JSONObject selectInvoiceArray(JSONObject invoice, Long orgId, Long taxOrgId, Date taxPeriod) {
        // Null for an empty input; every other path returns an object carrying errcode and desc,
        // or the object from readySelectByTypeAndSerialNo.
        if (ObjectUtils.isEmpty(invoice)) {
            return null;
        }
        JSONObject result = new JSONObject();
        Long invoiceType = invoice.getLong("invoiceType");
        // The entity to search is derived from the type; the filters below are built from that
        // entity's own key fields.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // Sized for the train case; the other types leave the third slot null.
        QFilter[] qFilters = new QFilter[3];
        // These types are found by invoice code and number from the scanned data.
        if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
            qFilters[0] = new QFilter("invoice_code", "=", invoice.getString("invoiceCode"));
            qFilters[1] = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // Air itineraries are found by e-ticket number and passenger identity number.
            qFilters[0] = new QFilter("eticket_no", "=", invoice.getString("electronicTicketNum"));
            qFilters[1] = new QFilter("customer_id_no", "=", invoice.getString("customerIdentityNum"));
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // Train tickets need sequence number, train number and invoice date together.
            qFilters[0] = new QFilter("sequence_no", "=", invoice.getString("printingSequenceNo"));
            qFilters[1] = new QFilter("train_num", "=", invoice.getString("trainNum"));
            qFilters[2] = new QFilter("invoice_date", "=", invoice.getDate("invoiceDate"));
        } else {
            // Any other type stops here with errcode "0001" before any query runs.
            result.put("errcode", "0001");
            result.put("desc", "该发票类型不支持预勾选");
            return result;
        }
        // The last day of the period's month is passed on as the period itself, so checkValid and
        // the submitted tax_period work from that date.
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
        // queryOne returns a single match, or an empty value when the invoice is not in the type
        // entity.
        DynamicObject invoiceMain = QueryServiceHelper.queryOne(entity, "id, serial_no", qFilters);
        if (!ObjectUtils.isEmpty(invoiceMain)) {
            String serial_no = invoiceMain.getString("serial_no");
            logger.info("扫描仪预勾选子表发票序列号：" + serial_no);
            result = readySelectByTypeAndSerialNo(invoiceType, serial_no, orgId, taxOrgId, endDate);
            return result;
        }
        // "0002" covers an invoice missing from the type entity; the main-table lookup happens
        // only after a match.
        result.put("errcode", "0002");
        result.put("desc", "该发票查验失败或不存在系统中");
        return result;
    }

    /**
     * 通过类型和序列号进行预勾选
     *
     * @param invoiceType
     * @return
     */
    public JSONObject readySelectByTypeAndSerialNo(Long invoiceType, String serialNo, Long orgId, Long taxOrgId, Date endDate) {
        // An empty serial number returns an empty object without errcode, as does an invoice
        // missing from rim_invoice or an unlisted type.
        if (StringUtils.isEmpty(serialNo)) {
            return new JSONObject();
        }
        JSONObject result = new JSONObject();
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        // The main record supplies every field checkValid and vatSelect read; org and tax_org are
        // selected as they are, while selectSubmit selects org.id and tax_org.id.
        DynamicObject mainInfo = QueryServiceHelper.queryOne("rim_invoice", "id, org, tax_org, serial_no, invoice_type, deduction_purpose, deduction_flag, not_deductible_type, " +
                        "buyer_tax_no, invoice_date, total_tax_amount, transport_deduction, invoice_code, invoice_no, effective_tax_amount, tax_period, authenticate_flag",
                new QFilter[]{serialNoFilter});
        logger.info("扫描仪预勾选主表数据By序列号：" + mainInfo);
        // Each single-invoice call gets its own batch number.
        String batchNo = getBatchNo();
        if (!ObjectUtils.isEmpty(mainInfo)) {
            ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
            // Toll, motor and special invoices take the VAT path; tickets take trainSelect and
            // ordinary electronic invoices take elecTrainSelect. Since isExcel is FALSE, a null
            // rowInfo is accepted.
            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
                result = readyDeductSelectSerive.vatSelect(Boolean.FALSE, null, mainInfo, orgId, taxOrgId, endDate, batchNo);
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                result = readyDeductSelectSerive.trainSelect(Boolean.FALSE, null, mainInfo, orgId, taxOrgId, endDate, batchNo);
            } else if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
                result = readyDeductSelectSerive.elecTrainSelect(Boolean.FALSE, null, mainInfo, orgId, taxOrgId, endDate, batchNo);
            }
        }
        return result;
    }

    /**
     * 预勾选Excel发票数据
     *
     * @param entityName
     * @param sheetAt
     * @param fieldNameList
     * @param orgId
     * @param taxOrgId
     * @param taxPeriod
     * @return
     * @throws ParseException
     */
    private Map<String, List<String>> selectSubmit(String entityName, Sheet sheetAt, List<String> fieldNameList, Long orgId, Long taxOrgId, Date taxPeriod) throws ParseException {
        // Collects the serial numbers matched in the type entity and a dash-joined summary of each
        // unmatched row; results per row go into the sheet itself.
        Map<String, List<String>> result = Maps.newHashMap();
        // getPhysicalNumberOfRows counts rows that exist, and it is used here as the upper row
        // index.
        int sheetRows = sheetAt.getPhysicalNumberOfRows();//总行数
        Row filedNameRow = sheetAt.getRow(2);
        int lastCellNum = filedNameRow.getLastCellNum();//总列数
        //发票序列号
        List<String> serialNos = new ArrayList<>();
        List<String> illegalInvoiceInfo = new ArrayList<>();
        // One batch number is shared by every row of this sheet.
        String batchNo = getBatchNo();
        // Rows 0 to 3 hold the template parameter, field names and headers, so data starts at
        // index 4; missing rows are skipped.
        for (int rowIndex = 4; rowIndex < sheetRows; rowIndex++) {
            Row filedValueRow = sheetAt.getRow(rowIndex);
            if (!ObjectUtils.isEmpty(filedValueRow)) {
                // One slot per column, though only columns with a non-blank field name can fill
                // one; unfilled slots stay null and are passed to queryOne as they are.
                QFilter[] qFilters = new QFilter[lastCellNum];
                // Counts non-blank field-name columns only, so it is the slot index for the
                // current named column.
                int filterNum = 0;
                // Every named cell value is joined with '-', and the trailing dash is cut off
                // before the text is recorded for an unmatched row.
                StringBuilder sb = new StringBuilder();
                // 发票的抵扣用途
                String deduction_purpose = "1";
                String not_deductible_type = "";
                // excel格式校验
                String validDesc = "";
                for (int j = 0; j < lastCellNum; j++) {
                    String filedName = fieldNameList.get(j);
                    if (!StringUtils.isBlank(filedName)) {
                        //删除字符串前后的空格
                        String fieldValue = ExcelHelper.getStringValueFromCell(filedValueRow.getCell(j));
                        sb.append(fieldValue).append('-');
                        if (StringUtils.isNotBlank(fieldValue)) {
                            fieldValue = fieldValue.trim();
                        }
                        // The two labels become "1" and "2"; any other text is kept unchanged as
                        // the purpose. The column must come before not_deductible_type, because
                        // the check there reads the purpose already parsed.
                        if ("deduction_purpose".equals(filedName.trim())) {
                            switch (fieldValue) {
                                case "抵扣":
                                    fieldValue = "1";
                                    break;
                                case "不抵扣":
                                    fieldValue = "2";
                                    break;
                                default:
                                    break;
                            }
                            deduction_purpose = fieldValue;
                        } else if ("not_deductible_type".equals(filedName.trim())) {
                            // Purpose "2" with an empty reason is a row error.
                            if ("2".equals(deduction_purpose) && StringUtils.isEmpty(fieldValue)) {
                                // 抵扣用途为不抵扣，则不抵扣原因不为空
                                validDesc = "抵扣用途为不抵扣，请填写不抵扣原因";
                            } else if (!"1".equals(deduction_purpose) && !StringUtils.isEmpty(deduction_purpose) || StringUtils.isEmpty(fieldValue)) {
                                switch (fieldValue) {
                                    case "用于非应税项目":
                                        fieldValue = "1";
                                        break;
                                    case "用于免税项目":
                                        fieldValue = "2";
                                        break;
                                    case "用于集体福利或者个人消费":
                                        fieldValue = "3";
                                        break;
                                    case "遭受非正常损失":
                                        fieldValue = "4";
                                        break;
                                    case "其他":
                                        fieldValue = "5";
                                        break;
                                    default:
                                        break;
                                }
                                not_deductible_type = fieldValue;
                            } else {
                                // Reached when purpose is "1" and a reason was filled in.
                                validDesc = "抵扣用途为抵扣，无需填写不抵扣原因";
                            }
                        } else if ("invoice_date".equals(filedName.trim())) {
                            // A value containing '-' is parsed as yyyy-MM-dd, and anything else as
                            // yyyyMMdd. A parse failure throws out of this method, and
                            // recognitionExcel then abandons the whole workbook.
                            if (!StringUtils.isEmpty(fieldValue)) {
                                SimpleDateFormat simpleDateFormat = null;
                                if (fieldValue.contains("-")) {
                                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                } else {
                                    simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                                }
                                Date date = simpleDateFormat.parse(fieldValue);
                                qFilters[filterNum] = new QFilter(filedName, "=", date);
                            } else {
                                validDesc = "开票日期不能为空,请检查模板";
                            }
                        } else if ("print_num".equals(filedName.trim())) {
                            if (!StringUtils.isEmpty(fieldValue)) {
                                qFilters[filterNum] = new QFilter(filedName, "=", fieldValue.trim());
                            } else {
                                validDesc = "打印序列号不能为空,请检查模板";
                            }
                        }
                        // In the customs entity, the invoice_code column is matched against
                        // custom_declaration_no.
                        if ("rim_inv_custom".equals(entityName) && "invoice_code".equals(filedName)) {
                            if (StringUtils.isEmpty(fieldValue)) {
                                validDesc = "请检查模板中的必填字段";
                            }
                            qFilters[filterNum] = new QFilter("custom_declaration_no", "=", fieldValue);
                        }
                        // In the electric entity, the invoice_no column becomes the filter.
                        if ("rim_inv_electric".equals(entityName) && "invoice_no".equals(filedName)) {
                            if (StringUtils.isEmpty(fieldValue)) {
                                validDesc = "请检查模板中的必填字段";
                            }
                            qFilters[filterNum] = new QFilter("invoice_no", "=", fieldValue);
                        }
                        // For other entities, the first two named columns always become equality
                        // filters on their own field names and overwrite any filter set above in
                        // the same slot. Example: columns invoice_code, invoice_no, invoice_date
                        // give slots 0 and 1 here and the date filter in slot 2.
                        if (filterNum < 2 && !"rim_inv_custom".equals(entityName) && !"rim_inv_electric".equals(entityName)) {//前两个字段是必填项
                            if (StringUtils.isEmpty(fieldValue)) {
                                validDesc = "请检查模板中的必填字段";
                            }
                            qFilters[filterNum] = new QFilter(filedName, "=", fieldValue);
                        }
                        // Only columns with a non-blank field name advance the slot.
                        filterNum++;
                    }
                }

                // The sheet name, not the entity, decides which select method handles a matched
                // row.
                String sheetName = sheetAt.getSheetName();
                Row row = sheetAt.getRow(rowIndex);
                Map<String, Object> rowInfo = Maps.newHashMap();
                rowInfo.put("row", row);
                rowInfo.put("lastCellNum", lastCellNum);
                rowInfo.put("validDesc", validDesc);
                // Only the last error found in the row is written; a row with an error is never
                // looked up.
                if (!StringUtils.isEmpty(validDesc)) {
                    row.createCell(lastCellNum).setCellValue(validDesc);
                } else {
                    // All filters for the row, including null slots, go into one queryOne call on
                    // the sheet's entity.
                    DynamicObject object = QueryServiceHelper.queryOne(entityName, "id, serial_no", qFilters);
                    if (!ObjectUtils.isEmpty(object)) {
                        String serailNo = (String) object.get("serial_no");
                        serialNos.add(serailNo);
                        QFilter serialNoFilter = new QFilter("serial_no", "=", serailNo);
                        // org and tax_org are aliased to plain ids for checkValid.
                        DynamicObject mainInfo = QueryServiceHelper.queryOne("rim_invoice", "id, org.id as org, tax_org.id as tax_org, serial_no, invoice_type, deduction_purpose, not_deductible_type, deduction_flag, buyer_tax_no, " +
                                        "invoice_date, total_tax_amount, transport_deduction, invoice_code, invoice_no, effective_tax_amount, tax_period, authenticate_flag",
                                new QFilter[]{serialNoFilter});
                        if (!ObjectUtils.isEmpty(mainInfo)) {
                            // 抵扣用途、不抵扣类型、有效税额
                            mainInfo.set("deduction_purpose", deduction_purpose);
                            mainInfo.set("not_deductible_type", not_deductible_type);
                            mainInfo.set("effective_tax_amount", mainInfo.get("total_tax_amount"));
                            //不同的类型会执行不同的方法
                            if ("增值税专用发票".equals(sheetName) ||
                                    "增值税通行费发票".equals(sheetName) ||
                                    "机动车统一销售发票".equals(sheetName) ||
                                    "海关缴款书".equals(sheetName) ||
                                    "全电发票".equals(sheetName)) {
                                vatSelect(Boolean.TRUE, rowInfo, mainInfo, orgId, taxOrgId, taxPeriod, batchNo);
                            } else if ("飞机行程单".equals(sheetName) ||
                                    "火车票".equals(sheetName) ||
                                    "轮船票".equals(sheetName) ||
                                    "公路汽车票".equals(sheetName)) {
                                trainSelect(Boolean.TRUE, rowInfo, mainInfo, orgId, taxOrgId, taxPeriod, batchNo);
                            } else if ("旅客运输电子发票".equals(sheetName)) {
                                elecTrainSelect(Boolean.TRUE, rowInfo, mainInfo, orgId, taxOrgId, taxPeriod, batchNo);
                            }
                        } else {
                            //添加系统中不存在该发票提示
                            sheetAt.getRow(rowIndex).createCell(lastCellNum).setCellValue(SELECT_NOTFOUND);
                        }
                    } else {
                        // Records the row's joined cell values without the trailing dash.
                        illegalInvoiceInfo.add(sb.substring(0, sb.length() - 1));
                        //添加系统中不存在该发票提示
                        sheetAt.getRow(rowIndex).createCell(lastCellNum).setCellValue(SELECT_NOTFOUND);
                    }
                }
            }
        }
        result.put("serialNos", serialNos);
        result.put("illegalInvoiceInfo", illegalInvoiceInfo);
        return result;
    }

    /**
     * 预勾选合法性校验
     *
     * @param mainInfo
     * @param taxPeriod
     * @param orgId
     * @param taxOrgId
     * @return
     */
    private JSONObject checkValid(DynamicObject mainInfo, Date taxPeriod, Long orgId, Long taxOrgId) {
        // Starts at "0000", and each failing check overwrites errcode and desc. The organisation
        // checks are not part of the else-chain, so a later status failure replaces them: wrong
        // organisation plus authenticate flag "4" ends as "0002".
        JSONObject object = new JSONObject();
        object.put("errcode", "0000");
        String authenticate_flag = mainInfo.getString("authenticate_flag");
        String deduction_flag = mainInfo.getString("deduction_flag");
        BigDecimal total_tax_amount = mainInfo.getBigDecimal("total_tax_amount");
        BigDecimal effective_tax_amount = mainInfo.getBigDecimal("effective_tax_amount");
        Date invoice_date = mainInfo.getDate("invoice_date");
        String transport_deduction = mainInfo.getString("transport_deduction");
        logger.info("预勾选合法性校验-发票代码：" + mainInfo.getString("invoice_no") + "发票序列号：" + mainInfo.getString("serial_no")
                + "旅客运输抵扣：" + transport_deduction + "抵扣标识:" + deduction_flag + "勾选状态:" + authenticate_flag);

        // Organisation ids are read as primitive longs for comparison with the page selection.
        long org = DynamicObjectUtil.getDynamicObjectLongValue(mainInfo.get("org"));
        long taxorg = DynamicObjectUtil.getDynamicObjectLongValue(mainInfo.get("tax_org"));
        // The Long parameter is unboxed, so the ids are compared by value; a null page id skips
        // the check.
        if (orgId != null && orgId != org) {
            object.put("errcode", "0001");
            object.put("desc", "预勾选失败，该发票不属于当前页面所选核算组织");
        }
        if (taxOrgId != null && taxorg != taxOrgId) {
            object.put("errcode", "0001");
            object.put("desc", "预勾选失败，该发票不属于当前页面所选税务组织");
        }
        // Within this chain the first failing check wins. An empty authenticate flag or transport
        // deduction passes like "0".
        if (!StringUtils.isEmpty(authenticate_flag) && !"0".equals(authenticate_flag)) {
            object.put("errcode", "0002");
            object.put("desc", "预勾选失败，该发票勾选状态不是未勾选状态");
        } else if (!StringUtils.isEmpty(transport_deduction) && !"0".equals(transport_deduction)) {
            object.put("errcode", "0003");
            object.put("desc", "预勾选失败，该发票旅客运输抵扣不是未抵扣状态");
        } else if (!"1".equals(deduction_flag)) {
            object.put("errcode", "0004");
            object.put("desc", "预勾选失败，该发票抵扣标识不是可抵扣状态");
        } else if (total_tax_amount.compareTo(BigDecimal.ZERO) < 0) {
            object.put("errcode", "0005");
            object.put("desc", "预勾选失败，该发票税额不得小于0");
        } else if (effective_tax_amount.compareTo(total_tax_amount) > 0) {
            object.put("errcode", "0006");
            object.put("desc", "预勾选失败，该发票有效税额不得大于发票的税额");
        } else if (!invoice_date.before(DateUtils.getLastDateOfMonth(taxPeriod))) {
            object.put("errcode", "0007");
            object.put("desc", "预勾选失败，该发票的开票日期不得大于税控所属期");
        }
        return object;
    }

    /**
     * 扫描仪识别excel进行勾选
     *
     * @param requestContext
     * @param url
     * @param name
     */
    public void recognitionReadySelect(RequestContext requestContext, String url, String name, String pageId, Long orgId, Long taxOrgId, Date taxPeriod) {
        // Logs and queues only; recognition and selection run later in RecognitionReadySelectTask
        // on the shared pool.
        logger.info("扫描仪预勾选-url:{}, name:{}", url, name);
        RecognitionReadySelectTask recognitionReadySelectTask = new RecognitionReadySelectTask(requestContext, url, name, pageId, orgId, taxOrgId, taxPeriod);
        // The task carries the request context and all page parameters; the caller gets no result
        // or completion signal back.
        recognitionThreadPool.submit(recognitionReadySelectTask);
    }


    /**
     * Maps scanned recognition fields onto invoice_code and invoice_no for display. Air
     * itineraries use e-ticket number and print number, plus the identity number; train tickets
     * use train number and sequence number; all other types use code and number as scanned. A null
     * type or empty input gives an empty object.
     */
    public JSONObject getConvertInfo(Long invoiceType, JSONObject invoice) {
        JSONObject jsonObject = new JSONObject();
        if (invoiceType == null || ObjectUtils.isEmpty(invoice)) {
            return jsonObject;
        }
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            jsonObject.put("invoice_code", invoice.getString("electronicTicketNum"));
            jsonObject.put("invoice_no", invoice.getString("printNum"));
            jsonObject.put("customer_id_no", invoice.getString("customerIdentityNum"));
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            jsonObject.put("invoice_code", invoice.getString("trainNum"));
            jsonObject.put("invoice_no", invoice.getString("printingSequenceNo"));
        } else {
            jsonObject.put("invoice_code", invoice.getString("invoiceCode"));
            jsonObject.put("invoice_no", invoice.getString("invoiceNo"));
        }
        return jsonObject;
    }

    /**
     * Builds one record per submitted entry and hands the list to SelectAccountService for
     * asynchronous saving. The mode is stored in the deduction_purpose field, the status values
     * are always "0", "1" and "1", and the effective tax amount is read from each entry as
     * submitted.
     */
    private void saveSelectAccount(String batchNo, JSONArray taxDeductInvoiceArray, String deductibleMode, Date taxPeriod) {
        SelectAccountService selectAccountService = new SelectAccountService();
        JSONArray selectAccountList = new JSONArray();
        for (int j = 0; j < taxDeductInvoiceArray.size(); j++) {
            JSONObject object = taxDeductInvoiceArray.getJSONObject(j);
            JSONObject account = new JSONObject();
            account.put("batch_no", batchNo);
            account.put("serial_no", object.getString("serial_no"));
            account.put("deduction_purpose", deductibleMode);
            account.put("select_status", "0");
            account.put("effective_tax_amount", object.getBigDecimal("effective_tax_amount"));
            account.put("select_result", "1");
            account.put("handle_status", "1");
            selectAccountList.add(account);
        }
        selectAccountService.asyncSaveSelectAccount(selectAccountList, taxPeriod);
    }

    /**
     * Batch numbers are generated with the "READY" prefix; a new one is produced on every call.
     */
    private String getBatchNo() {
        return UUID.getBatchNo("READY");
    }
}

/*
 * Runs the invoice download center's Excel export jobs. deal takes a lock, then keeps fetching
 * pending export tasks for app rim, up to 100 per query, and hands each one to downloadByTaskId.
 * That method locks the task and gathers invoice ids from its detail rows. It builds one workbook
 * per 5000 ids with buildXSSFWorkbook, zips the workbooks in memory, uploads the zip and saves the
 * task's new handlestate. buildXSSFWorkbook reads the user's column configs, queries invoice and
 * entry rows, and fills each cell from the extension service's formatExp, falling back to
 * getCellValue.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 发票下载中心-导出服务
 */
public class InvoiceExportService extends DownLoadService {
    private static Log LOGGER = LogFactory.getLog(InvoiceExportService.class);
    /**
     * Computed once when the class loads, so every deal call in this JVM uses the same lock name,
     * "export" plus this id.
     */
    private static final String lockId = UUID.randomUUIDZero();

    @Override
    public void deal() {
        // time only tags the log lines of one run and is passed on so the per-task logs can be
        // matched to it.
        long time = System.currentTimeMillis();
        LOGGER.info("Export_deal-lockId:{}", lockId);
        // tryLock does not wait: if another holder has the lock, this run logs and returns without
        // doing anything. try-with-resources releases the lock when the block exits.
        try (DLock lock = DLock.create("export" + lockId);) {
            if (lock.tryLock()) {
                LOGGER.info("Export_deal-{}", time);
                int i = 0;
                // The loop ends only when the query finds no pending ids. Each pass therefore
                // relies on downloadByTaskId moving the tasks it handles out of handlestate "1",
                // to "2" or "3".
                while (true) {
                    i++;
                    // 查询发票状态为待处理的记录
                    QFilter filter1 = new QFilter("handlestate", "=", "1"); // 待处理
                    QFilter filter2 = new QFilter("file_type", "=", "1");//导出
                    QFilter filter3 = new QFilter("appid", "=", "rim");
                    List<Object> pklist = QueryServiceHelper.queryPrimaryKeys("bdm_download_center",new QFilter[] {filter1,filter2,filter3}, "id", 100);
                    if (pklist == null || pklist.isEmpty()) {
                        break;
                    }
                    for (Object pk : pklist) {
                        LOGGER.info("Export_deal-{},{}", time, pk);
                        downloadByTaskId(pk, time);
                    }
                }
                // i counts the passes, including the final one that found nothing.
                LOGGER.info("Export_deal-{},{}", time, i);
            } else {
                LOGGER.info("Export_deal-{}不处理", time);
            }
        } 
    }

    /**
     * The lock is keyed by the task id, so two workers never build the same task at once. The
     * method returns true whatever the outcome, including when the lock is busy.
     */
    public boolean downloadByTaskId(Object pk, long time) {
        try (DLock lock = DLock.create("ExportHelper-" + pk);) {
            if (lock.tryLock()) {
                LOGGER.info("Export_deal-{}-{}down", time, pk);
                long start = System.currentTimeMillis();
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
                // State is checked again after loading, because the task may have been finished
                // between the query in deal and this lock.
                String state = obj.getString("handlestate");
                // The applicant's id picks the user-specific column configs read in getListConfig.
                Long userId =  DynamicObjectUtil.getDynamicObjectLongValue(obj.get("applicant"));

                int fileNum = 0;// 已处理的文件
                if ("1".equals(state)) {
                    ByteArrayOutputStream out = null;
                    ZipOutputStream zipOut = null;
                    String zipName = obj.getString("filename");
                    try {
                        DynamicObjectCollection serialNos = obj.getDynamicObjectCollection("invoice_detail");
                        // pkList holds the current batch only. row counts accepted ids across all
                        // batches and drives the split. count records whether any id was accepted
                        // at all.
                        List<Long> pkList = new ArrayList<>(8);
                        int row = 0;

                        String queryType = null;
                        String invoiceType = null;
                        String exportType = null;
                        String expParam = obj.getString("exp_param");
                        // exp_param must have the form queryType|invoiceType|exportType. If it is
                        // null or has fewer than three parts, the line throws, and the catch below
                        // marks the task "3".
                        String[] params = expParam.split("\\|");//分隔符转义符号“|”
                        queryType = params[0];
                        invoiceType = params[1];
                        exportType = params[2];
                        int count = 0; // 是否有详情待处理
                        for (DynamicObject entry : serialNos) {
                            String dealresult = entry.getString("deal_result");// 下载结果
                            // Only detail rows with deal_result "0" are exported. Their serial_no
                            // is parsed as a number and used as the rim_invoice primary key, and
                            // values of zero or less are skipped.
                            if ("0".equals(dealresult)) {// 直接取pkid
                                String serial = entry.getString("serial_no");
                                Long pkId = BigDecimalUtil.transDecimal(serial).longValue();
                                if (pkId > 0) {
                                    pkList.add(pkId);
                                    row++;
                                    count++;
                                }
                                // Example: 12000 accepted ids give 1.xlsx at id 5000, 2.xlsx at id
                                // 10000, and 3.xlsx with the remaining 2000 after the loop. The
                                // non-empty check stops an empty workbook when a skipped row
                                // leaves row on a multiple of 5000.
                                if (row > 0 && row % 5000 == 0 && !pkList.isEmpty()) {
                                    // The zip stream is created lazily, so a task with no accepted
                                    // ids never gets an archive.
                                    if (zipOut == null) {
                                        out = new ByteArrayOutputStream();
                                        zipOut = new ZipOutputStream(out);
                                    }
                                    byte[] excelByte = buildXSSFWorkbook(queryType, invoiceType, exportType, pkList.toArray(), userId);
                                    fileNum += 1;
                                    doZip(excelByte, zipOut, "", fileNum + ".xlsx");
                                    pkList.clear();
                                }
                            }
                        }
                        // Flushes the last partial batch (under 5000 ids) as the final numbered
                        // file.
                        if (!pkList.isEmpty()) {
                            if (zipOut == null) {
                                out = new ByteArrayOutputStream();
                                zipOut = new ZipOutputStream(out);
                            }
                            fileNum += 1;
                            byte[] excelByte = buildXSSFWorkbook(queryType, invoiceType, exportType, pkList.toArray(), userId);
                            doZip(excelByte, zipOut, "", fileNum + ".xlsx");
                            pkList.clear();
                        }
                        // With no accepted ids, zipOut stays null, so the task is only set to "3"
                        // and nothing is uploaded.
                        if (count == 0) {// 没有结果
                            obj.set("handlestate", "3");
                            SaveServiceHelper.save(new DynamicObject[] {obj});
                        }
                        // The zip must be closed before toByteArray so that its trailing directory
                        // is written; reading the bytes earlier would give an incomplete archive.
                        if (zipOut != null && out != null) {
                            zipOut.flush();
                            zipOut.close();
                            // 上传附件
                            String url = upload(zipName + ".zip", out.toByteArray());
                            obj.set("handlestate", "2");
                            DynamicObjectCollection uploaddetail = obj.getDynamicObjectCollection("file_detail");
                            DynamicObject upDetail = uploaddetail.addNew();
                            upDetail.set("detail_url", url);
                            upDetail.set("detail_file_name", zipName + ".zip");
                            SaveServiceHelper.save(new DynamicObject[] {obj});
                        }
                    } catch (Exception ex) {
                        LOGGER.error("Export_deal-" + time + "导出失败", ex);
                        obj.set("handlestate", "3");
                        SaveServiceHelper.save(new DynamicObject[] {obj});
                    } finally {
                        // Closes the stream on every path. An IOException here is swallowed
                        // because the task state has already been saved.
                        if (zipOut != null) {
                            try {
                                zipOut.flush();
                                zipOut.close();
                            } catch (IOException e) {

                            }
                        }
                    }
                }
                // fileNum stays 0 when the task was no longer in state "1" or had no accepted ids.
                LOGGER.info("Export_deal-{}-{}处理{}个文件耗时{}ms", time, pk, fileNum,
                        System.currentTimeMillis() - start);
            } else {
                LOGGER.info("Export_deal-{}-{}down不处理", time, pk);
            }
        } 
        return true;
    }

    /**
     * Builds one in-memory xlsx for up to 5000 invoice ids. The "发票信息" sheet is always made; a
     * "发票明细" sheet is added when exportType is not "export_head" and an item config with columns
     * exists. Returns null when the main config has no columns.
     */
    public byte[] buildXSSFWorkbook(String queryType, String invoiceType, String exportType, Object[] pkList,Long userId) {
        long start = System.currentTimeMillis();
        String entityKey = "rim_invoice";
        // The entry-level config is looked up under the invoice type followed by "_item".
        String item = invoiceType + "_item";

        ListConfig listConfig = getListConfig(queryType, invoiceType,userId);
        if (listConfig == null) {
            // A missing main config aborts with error 0030, which downloadByTaskId turns into task
            // state "3".
            throw new KDBizException(new ErrorCode("0030", "未配置导出字段"));
        }
        ListConfig itemListConfig = null;
        if (!"export_head".equals(exportType)) {
            itemListConfig = getListConfig(queryType, item,userId);
        }
        List<ColumnConfig> columnList = listConfig.getListColumn();// 兼容分录

        // maxSize equals the batch size used in downloadByTaskId, so a full batch of ids is never
        // cut short by the query limit.
        int maxSize = 5000;
        if (!CollectionUtils.isEmpty(columnList)) {
            byte[] bytes = null;
            QFilter filter = new QFilter("id", "in", pkList);

            try (XSSFWorkbook wb = new XSSFWorkbook()) {
                XSSFSheet sheet = wb.createSheet("发票信息");
                XSSFSheet itemsheet = null;
                int rowId = 0;
                int itemRowId = 0;
                XSSFRow row = sheet.createRow(rowId++);
                int i = 0;
                // 查询主表信息
                Set<String> mainFields = new HashSet<>();
                // 查询分录信息
                Set<String> bodyFields = new HashSet<>();
                List<ColumnConfig> excelFields = new ArrayList<>(16);
                List<ColumnConfig> itemFields = new ArrayList<>(8);
                int index = 0;
                // 按照配置顺序查询构建主表数据
                String entity = InputInvoiceTypeEnum.getEntity(Long.valueOf(invoiceType));
                // Every configured column adds a query field: columns without refField read the
                // invoice, and those with refField read the entry entity, after checking that the
                // field exists. Only columns whose visible value is 11 get a header cell and an
                // output column.
                for (ColumnConfig column : columnList) {
                    if (StringUtils.isEmpty(column.getRefField())) {
                        mainFields.add(column.getFieldKey());
                    } else {
                        if (MetadataUtil.getFieldType(entity, column.getRefField()) == null) {
                            throw new KDBizException(new ErrorCode("0030", column.getRefField() + "字段错误"));
                        }
                        bodyFields.add(column.getRefField());
                    }
                    if (column.getVisible() != 11) {
                        continue;
                    }
                    excelFields.add(column);
                    XSSFCell hSSFCell = row.createCell(i++);
                    String text = column.getName();
                    hSSFCell.setCellValue(text);
                    // Config width times 32. Example: 100 gives 3200; 0 or 3000 (which gives
                    // 96000) fall back to 3200. 65280 is 255*256, the largest width POI accepts.
                    int width = BigDecimalUtil.transDecimal(column.getWidth()).intValue() * 32;
                    if (width < 1 || width > 65280) {
                        width = 3200;
                    }
                    sheet.setColumnWidth(index++, width);
                }
                // Item columns are neither filtered by visible nor checked against the entity
                // metadata, unlike the main columns.
                if (itemListConfig != null && !CollectionUtils.isEmpty(itemListConfig.getListColumn())) {
                    i = 0;
                    List<ColumnConfig> itemColumnList = itemListConfig.getListColumn();
                    itemsheet = wb.createSheet("发票明细");
                    itemsheet.setDefaultColumnWidth(20);
                    itemRowId = 0;
                    index = 0;
                    XSSFRow itemRow = itemsheet.createRow(itemRowId++);
                    for (ColumnConfig column : itemColumnList) {
                        if (StringUtils.isEmpty(column.getRefField())) {
                            mainFields.add(column.getFieldKey());
                        } else {
                            bodyFields.add(column.getRefField());
                        }
                        itemFields.add(column);
                        XSSFCell hSSFCell = itemRow.createCell(i++);
                        String text = column.getName();
                        hSSFCell.setCellValue(text);
                        int width = BigDecimalUtil.transDecimal(column.getWidth()).intValue() * 32;
                        if (width < 1 || width > 65280) {
                            width = 3200;
                        }
                        itemsheet.setColumnWidth(index++, width);
                    }
                }

                // 查询数据
                bodyFields.add("serial_no");
                mainFields.add("serial_no");
                mainFields.add("invoice_type");//发票类型
                mainFields.add("tenant_no");

                DynamicObjectCollection collection = QueryServiceHelper.query(entityKey,
                        String.join(",", mainFields),
                        new QFilter[] {filter}, null, maxSize);
                Map<String, List<DynamicObject>> bodyMap = new HashMap<>();
                // bodyFields always contains serial_no by this point, so the entry query always
                // runs.
                if (!CollectionUtils.isEmpty(bodyFields)) {
                    // 构建主表查询分录的过滤条件
                    List<String> serialNoList = new ArrayList<>();
                    String tenant_no = "";
                    for (DynamicObject object : collection) {
                        serialNoList.add(object.getString("serial_no"));
                        // tenant_no ends up as that of the last invoice read. The entry filter
                        // therefore assumes all invoices in the batch share one tenant.
                        tenant_no = object.getString("tenant_no");
                    }
                    QFilter filter1 = new QFilter("tenant_no", "=", tenant_no);
                    QFilter filter2 = new QFilter("serial_no", "in", serialNoList);
                    DynamicObjectCollection bodyCollection = QueryServiceHelper.query(entity, String.join(",", bodyFields),
                            new QFilter[] {filter1, filter2});
                    // Groups entry rows by serial_no, keeping query order within each group.
                    for (DynamicObject object : bodyCollection) {
                        String serialNo = object.getString("serial_no");
                        List<DynamicObject> list = bodyMap.get(serialNo);
                        if (list == null) {
                            list = new ArrayList<>(8);
                        }
                        list.add(object);
                        bodyMap.put(serialNo, list);
                    }
                }

                InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
                // 构建数据
                for (DynamicObject object : collection) {
                    String serial_no = object.getString("serial_no");
                    List<DynamicObject> bodyList = bodyMap.get(serial_no);
                    row = sheet.createRow(rowId++);
                    int cellId = 0;
                    // Each cell first asks formatExp with key queryType_export. A null result
                    // falls back to getCellValue on the invoice, or on the first entry row for ref
                    // columns. A ref column gets "" when the invoice has no entry rows.
                    for (ColumnConfig column : excelFields) {
                        XSSFCell hSSFCell = row.createCell(cellId++);
                        DynamicObject bodyObject = null;
                        if (!CollectionUtils.isEmpty(bodyList)) {
                            bodyObject = bodyList.get(0);//主表分录取第一行
                        }
                        String value = ekService.formatExp(queryType + "_export", invoiceType, object, bodyObject, column);
                        if (value == null) {
                            if (StringUtils.isEmpty(column.getRefField())) {
                                value = getCellValue(object, entityKey, column);
                            } else {
                                if (bodyObject != null) {
                                    value = getCellValue(bodyObject, entity, column);
                                } else {
                                    value = "";
                                }
                            }
                        }
                        hSSFCell.setCellValue(value);
                    }
                    // The item sheet gets one row per entry row, grouped by invoice in invoice
                    // order. Invoices without entry rows add nothing there.
                    if (null != itemsheet && !itemFields.isEmpty() && !CollectionUtils.isEmpty(bodyList)) {
                        for (DynamicObject body : bodyList) {
                            cellId = 0;
                            XSSFRow itemRow = itemsheet.createRow(itemRowId++);
                            for (ColumnConfig column : itemFields) { // 构建分录表格
                                XSSFCell hSSFCell = itemRow.createCell(cellId++);
                                String value = ekService.formatExp(queryType + "_export", item, object, body, column);
                                if (value == null) {
                                    if (StringUtils.isEmpty(column.getRefField())) {
                                        value = getCellValue(object, entityKey, column);
                                    } else {
                                        value = getCellValue(body, entity, column);
                                    }
                                }
                                hSSFCell.setCellValue(value);
                            }
                        }
                    }
                }

                // Write failures map to error 0031. The outer catch, error 0032, covers the
                // IOException from closing the workbook.
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    wb.write(os);
                    bytes = os.toByteArray();
                    LOGGER.info("生成excle成功耗时{}", System.currentTimeMillis() - start);
                } catch (IOException e) {
                    throw new KDBizException(e, new ErrorCode("0031", "生成excel错误"));
                }
                return bytes;
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("0032", "生成excel错误"));
            }
        }
        return null;
    }

  

    /**
     * Configs are stored under queryType followed by "_export", per item key and per user.
     */
    private ListConfig getListConfig(Object queryType, String item,Long userId) {
        return ListConfigUtil.getListConfig(queryType.toString() + "_export", item,userId);
    }

    /**
     * Rules are applied in a fixed order and the first match wins: null object or null value gives
     * "", then the display format, the value map or combo name, the field's metadata date format,
     * the default date pattern, encryption, and finally toString.
     */
    private String getCellValue(DynamicObject object, String entityId, ColumnConfig column) {
        if (null == object) {
            return "";
        }
        // 配置字段值转行
        String fieldKey = column.getFieldKey();
        // A ref column is read under its ref key, so the object passed must be the entry row.
        if (StringUtils.isNotEmpty(column.getRefField())) {
            fieldKey = column.getRefField();
        }
        Object value = object.get(fieldKey);
        if (value == null) {
            return "";
        }
        String dateformat = column.getDisplayFormatString();
        // yyyy-MM-dd yyyy/MM/dd/ format yyyyMMdd
        if (StringUtils.isNotEmpty(dateformat)) {
            if (value instanceof Date) {
                return DateUtils.format((Date) value, dateformat);
            } else if ("DecimalListColumn".equals(column.getColumnType())) {
                DecimalFormat decimalFormat = new DecimalFormat(dateformat);
                return decimalFormat.format(value);
            }
        }
        // The value map is keyed by the value's string. Example: value 1 with map {"1":"Yes"}
        // returns "Yes"; a missing key falls through. The combo-name lookup is used only when
        // there is no value map.
        if (column.getValueMap() != null) {
            String val = column.getValueMap().get(value.toString());
            if (val != null) {
                return val;
            }
        } else if ("ComboListColumn".equals(column.getColumnType())) {
            // 转行下拉枚举值
            return MetadataUtil.getComboItemName(entityId, fieldKey, value.toString());
        }
        // A date format from the field's metadata takes precedence over the default "yyyy-MM-dd
        // HH:mm:ss" pattern.
        Format format = MetadataUtil.getDateFormat(entityId, fieldKey);
        if (format != null) {// 转换日期格式
            return format.format(value);
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        }
        // Encryption applies only to values that no earlier step returned.
        if (column.isEncrypt()) {
            return InvoiceConvertService.encrypt(value).toString();
        }
        return value.toString();
    }

}

/*
 * Keeps the invoice-collection page's working list in page caches and renders it as one HTML grid
 * per invoice type. cacheInvoiceList holds a per-page distributed lock while it merges two sources
 * into the cached map keyed by serialNo: invoices loaded and verified by ID, and freshly uploaded
 * JSON rows. It then orders the map by an upload-sequence cache, optionally collapses sale-list
 * image rows into one summary row per invoice code and number, and writes the result back.
 * recountFileIndex, under its own lock, gives each image a stable fileIndex and imageType from
 * counters kept in the page cache. updateInvoiceGrid picks the column set for one type and builds
 * each cell through updateColumn. The remaining static accessors read and write page-cache entries
 * under fixed keys.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.datagrid.Column;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections4.MapUtils;

/**
 * Every working method is static and keeps its state only in page caches, the CacheHelper sequence
 * map and imgMap. The single instance field, plugin, is only set and read through its accessors.
 * Callers therefore never need an instance to refresh or render the list.
 */
public class InvoiceCollectPluginService
{

    private static Log logger = LogFactory.getLog(InvoiceCollectPluginService.class);
    private AbstractFormPlugin plugin;//表单插件
    /**
     * Filled lazily by getImageKey from the invoice_info combo items of the rim_invoice entity,
     * keyed by item value. Because it is static, one map serves every page in the JVM. getImageKey
     * reloads it whenever it is null or empty.
     */
    private static Map<String, ValueMapItem> imgMap = null;

    /**
     * Page-cache key for the serialized map from serialNo to invoice JSON. getInvoiceDataCache
     * reads it and setInvoiceDataCache writes it. Its key order is the display order that
     * cacheInvoiceList builds.
     */
    private static String CACHE_INVOICE_DATA = "collect_invoice_cache";
    /**
     * Page-cache key for the JSON map from invoiceCode_invoiceNo to the serial numbers of that
     * invoice's sale-list image rows. The map is merged by getExistsSaleList, saved by
     * setCacheSaleList and counted to produce num.
     */
    private static String CACHE_SALER_LIST = "salerlist_cache";
    /**
     * Grouping pattern with two fixed decimals, used by updateColumn for money columns. Under
     * java.text.DecimalFormat rules a value of 12345.6 reads as 12,345.60 and 0 reads as 0.00.
     */
    private static final String format = "###,##0.00";
    /**
     * Page-cache key for the signed-invoice order. Only getInvoiceSeqCache and setInvoiceSeqCache
     * use it.
     */
    private static String CACHE_INV_SIGN_SEQ_DATA = "collect_inv_sign_seq_cache";
    /**
     * Page-cache key for a JSON map from business document number to the highest fileIndex that
     * recountFileIndex has handed out for that document.
     */
    private static String CACHE_EXPENSE_MAX_SEQ_DATA = "collect_expense_max_seq_cache";
    /**
     * Page-cache key for verify data. Only getInvoiceVerifyCache and setInvoiceVerifyCache use it.
     */
    private static String CACHE_INVOICE_VERIFY_DATA = "collect_invoice_verify_cache";
    /**
     * Key for the upload-sequence map from serialNo (or mainId) to a sequence number. It is stored
     * through CacheHelper rather than PageCache, and the key contains no pageId.
     */
    private static String CACHE_INVOICE_SEQ_DATA = "collect_invoice_seq_cache";
    /**
     * Invoice-type code given to sale-list image rows. Throughout the file, such rows are told
     * apart from real invoices by comparing invoiceType with this value. They are grouped by
     * invoiceCode_invoiceNo instead of being shown one per serialNo.
     */
    public static final Long typeofsalerlist = AttachConstant.ATTACH_LIST_CATEGORY_ID;


    /**
     * 列表缓存，更新列表到缓存，包含查验结果，设置提示级别
     *
     * @param pageId         缓存key
     * @param customParam    页面预览参数
     * @param invoiceIds     需要比对查验的发票列表
     * @param uncheckInvoiceIds  无需比对查验的发票列表
     * @param invoiceArray   导入的发票
     * @param verifyInsertFlag  是否写库
     * @param saleListNumFlag 是否需要更新清单数量信息
     * @return 按上传顺序排列的发票数据，获取锁失败时返回null
     */
    public static JSONObject cacheInvoiceList(String pageId, Map<String, Object> customParam, List<Long> invoiceIds,
                                              List<Long> uncheckInvoiceIds, JSONArray invoiceArray, Boolean verifyInsertFlag, Boolean saleListNumFlag) {
        // The lock name includes the pageId, so refreshes of one page run one at a time while
        // different pages do not block each other. The try-with-resources statement closes the
        // lock on every exit path, including exceptions.
        try (DLock lock = DLock.create("showSelectInvoice" + pageId, "采集列表刷新")) {
            // Makes up to 30 calls of tryLock(500). If none succeeds, the loop ends and the method
            // returns null without touching any cache, so every caller must handle a null result.
            for (int times = 0; times < 30; times++) {
                if (lock.tryLock(500)) {
                    try {
                        // The current list is read inside the lock, so a concurrent upload on the
                        // same page sees the other call's rows instead of replacing them with a
                        // stale copy.
                        JSONObject dataJson = getInvoiceDataCache(pageId);
                        // The log shows how many rows were already cached before this call merged
                        // anything.
                        logger.info("采集签收加载发票：{}已经存在{}个", pageId, dataJson.size());
                        // Database invoices are loaded only when at least one ID list is
                        // non-empty. With both lists empty, the cached rows are just merged with
                        // the uploads, reordered and saved again.
                        if (!CollectionUtils.isEmpty(invoiceIds) || !CollectionUtils.isEmpty(uncheckInvoiceIds)) {

                            //根据ID查询发票信息，并校验查验结果
                            JSONArray list = VerifyUtil.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds, true);
                            // Each verified invoice is written under its serialNo, replacing any
                            // cached row with the same key. Re-verifying an invoice therefore
                            // refreshes its row rather than adding a second one.
                            for (int i = 0; i < list.size(); i++) {
                                JSONObject invoice = list.getJSONObject(i);
                                logger.info("第{}张发票识别返回结果：{}", i, invoice);
                                String serialNo = invoice.getString("serialNo");
                                // The invoiceType string from the verify result is converted by
                                // getInvoiceTypeByAwsType into the numeric code that the column
                                // lists and type checks in this file compare against.
                                invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
                                String resourcePlugin = MapUtils.getString(customParam, "resourcePlugin");
                                // When resourcePlugin is sign_by_expense, the related-document
                                // lookup is skipped. Otherwise related document numbers are joined
                                // with commas: relations D1 and D2 give "D1,D2", which
                                // updateColumn shows as "D1..." with the full list as its title.
                                if (!"sign_by_expense".equals(resourcePlugin)) {
                                    List<String> expenseNums = findExpenseNums(invoice);
                                    if (!CollectionUtils.isEmpty(expenseNums)) {
                                        invoice.put("expenseNum", String.join(",", expenseNums));
                                    }
                                }
                                dataJson.put(serialNo, invoice);
                            }
                        }
                        //按发票代码_号码汇总清单流水号
                        Map<String, List<String>> existsSaleList = getExistsSaleList(dataJson, pageId);

                        //清单发票，需要特殊处理，需要计算有多少页的清单，就能对应的添加多少行
                        //存储顺序标记，采集上传多票的时候，非清单的数据和清单图片分开来
                        if (null != invoiceArray && invoiceArray.size() > 0) {
                            // attach_url splits the upload. A non-empty URL marks a sale-list page
                            // image, and every other row is treated as an invoice that arrived
                            // without its required fields and must be edited before import.
                            int arraySize = invoiceArray.size();
                            for (int invoiceIndex = 0; invoiceIndex < arraySize; invoiceIndex++) {
                                JSONObject invoiceJson = invoiceArray.getJSONObject(invoiceIndex);
                                String attachUrl = invoiceJson.getString("attach_url");
                                if (StringUtils.isNotEmpty(attachUrl)) {
                                    // The row is retyped as a sale-list image and its serialNo is
                                    // registered under invoiceCode_invoiceNo, for example code 011
                                    // with number 123 gives key 011_123. A serialNo already in the
                                    // list is not added again, so the same page uploaded twice
                                    // counts once.
                                    invoiceJson.put("invoiceType", typeofsalerlist);
                                    String no = invoiceJson.getString("invoiceCode") + "_" + invoiceJson.getString("invoiceNo");

                                    List<String> saleList = existsSaleList.get(no);
                                    String serialNo = invoiceJson.getString("serialNo");
                                    if (saleList == null) {
                                        saleList = new ArrayList<>(8);
                                        saleList.add(serialNo);
                                    } else if (!saleList.contains(serialNo)) {
                                        saleList.add(serialNo);
                                    }
                                    existsSaleList.put(no, saleList);
                                } else {
                                    // Uploaded invoice rows get errorLevel "0", which updateColumn
                                    // shows with the fail icon and updateDataStatus receives
                                    // further down. An existing validateMessage_html is kept;
                                    // otherwise a missing-fields message is built both as HTML and
                                    // as a one-entry VerifyResultDto list.
                                    invoiceJson.put("errorLevel", "0");
                                    if (StringUtils.isBlank(invoiceJson.getString("validateMessage_html"))) {
                                        invoiceJson.put("validateMessage_html", "<div class=\"content\" id=\"tipTxt0\"><div class=\"subTitle\"><img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />错误提示（禁止导入）：</div><div style=\"margin-left: 20px; margin-bottom: 6px;\"><p style=\"margin-left: 3px;\"><span>发票必要字段缺失，请编辑补全</span></p></div></div>");
                                        List<VerifyResultDto> resultList = new ArrayList<>(2);
                                        VerifyResultDto dto = new VerifyResultDto();
                                        dto.setName("发票必要字段缺失，请编辑补全");
                                        // Config "0" matches the errorLevel set above.
                                        // getResultMsg builds the plain validateMessage from the
                                        // same one-entry list that is stored as verifyResult.
                                        dto.setConfig("0");
                                        dto.setMsg("发票必要字段缺失，请编辑补全");
                                        resultList.add(dto);
                                        invoiceJson.put("validateMessage", VerifyService.getResultMsg(resultList));
                                        invoiceJson.put("verifyResult", resultList);
                                    }

                                    // invoice_info becomes a comma list of combo keys: "ty_" plus
                                    // the external type code when one exists, and "ch_3" for VAT
                                    // types. getImageKey later maps each key to an icon. The
                                    // trailing comma leaves an empty last item, which String.split
                                    // drops.
                                    String awsType = InputInvoiceTypeEnum.getAwsType(invoiceJson.getLong("invoiceType"));
                                    StringBuilder invoice_info = new StringBuilder();
                                    if (StringUtils.isNotEmpty(awsType)) {
                                        invoice_info.append("ty_").append(awsType).append(',');
                                    }

                                    if (InvoiceConvertUtils.isVatInvoiceType(invoiceJson.getLong("invoiceType"))) {
                                        invoice_info.append("ch_3").append(',');
                                    }

                                    //重置一下serialNo
                                    if (StringUtils.isEmpty(invoiceJson.getString("serialNo"))) {
                                        invoiceJson.put("serialNo", UUID.randomUUIDZero());
                                    }
                                    invoiceJson.put("invoice_info", invoice_info);
                                }
                                // Every uploaded row, sale-list image or invoice, is flagged
                                // isStorage "0" and stored under its serialNo, replacing any
                                // earlier row with the same key.
                                invoiceJson.put("isStorage", "0");
                                dataJson.put(invoiceJson.getString("serialNo"), invoiceJson);
                            }
                            // Records upload order for the new rows. cacheInvoiceSeqRelation keeps
                            // sequence entries that already exist, so a row keeps its first
                            // position across later refreshes.
                            cacheInvoiceSeqRelation(invoiceArray);

                        }

                        // The map is rebuilt in ascending sequence order. Each sequence entry
                        // whose serialNo is present in dataJson is copied with uploadSeq set;
                        // entries for rows not on this page are skipped. JSONObject(true) keeps
                        // insertion order.
                        List<Map<String, Object>> orderedSerialNo = getOrderedInvoiceSeqRelation();
                        JSONObject orderedDataJson = new JSONObject(true);
                        if (!CollectionUtils.isEmpty(orderedSerialNo)) {
                            for (Map<String, Object> seqMap : orderedSerialNo) {
                                if (CollectionUtils.isEmpty(seqMap)) {
                                    continue;
                                }
                                String serialNo = String.valueOf(seqMap.get("serialNo"));
                                if (StringUtils.isEmpty(serialNo)) {
                                    continue;
                                }
                                // A sequence entry can name a row that is not in this page's data,
                                // for example one from another upload, so absent or empty rows are
                                // skipped.
                                if (ObjectUtils.isEmpty(dataJson.get(serialNo))) {
                                    continue;
                                }
                                JSONObject orderedInvoice = (JSONObject) dataJson.get(serialNo);
                                // uploadSeq is the sequence value itself, as stored by
                                // cacheInvoiceSeqRelation, not the row's position in the result.
                                orderedInvoice.put("uploadSeq", seqMap.get("seq"));
                                orderedDataJson.put(serialNo, orderedInvoice);
                            }
                        }
                        // Rows with no sequence entry are appended after the ordered ones, in
                        // their existing cache order. This covers rows that reached dataJson only
                        // through the ID lists, since cacheInvoiceSeqRelation receives only
                        // invoiceArray.
                        for (Map.Entry<String, Object> entry : dataJson.entrySet()) {
                            if (!orderedDataJson.containsKey(entry.getKey()) && !ObjectUtils.isEmpty(entry.getValue())) {
                                orderedDataJson.put(entry.getKey(), entry.getValue());
                            }
                        }

                        logger.info("采集签收加载发票：{},{},{}", pageId, orderedDataJson.size(), orderedDataJson.keySet());

                        // Each row's errorLevel is passed to VerifyUtil.updateDataStatus, with
                        // verifyInsertFlag deciding whether to write to the database. Rows without
                        // an errorLevel are skipped. Because dataJson includes rows from earlier
                        // calls, those rows are passed again on every refresh.
                        for (String serialNo : orderedDataJson.keySet()) {
                            JSONObject invoice = orderedDataJson.getJSONObject(serialNo);
                            String errorLevel = invoice.getString("errorLevel");
                            String invoiceType = invoice.getString("invoiceType");
                            if (errorLevel == null) {
                                continue;
                            }
                            VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), verifyInsertFlag);
                        }

                        // saleListNumFlag is unboxed, so it must not be null. When it is true,
                        // sale-list page rows are collapsed into one summary row per invoice
                        // before caching.
                        JSONObject finalResult = orderedDataJson;
                        if (saleListNumFlag) {
                            finalResult = getFinalResult(orderedDataJson, existsSaleList, invoiceIds);
                        }

                        // Both the sale-list map and the display map are persisted. The caller
                        // receives orderedDataJson, which still holds every sale-list page row,
                        // while the cache holds finalResult.
                        setCacheSaleList(pageId, existsSaleList);
                        setInvoiceDataCache(pageId, SerializationUtils.toJsonString(finalResult));
                        return orderedDataJson;
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }
        // Reached only when all lock attempts fail.
        return null;
    }


    /**
     * 按发票代码_号码汇总清单流水号，合并页面缓存中已有的数据
     */
    private static Map<String, List<String>> getExistsSaleList(JSONObject dataJson, String pageId) {
        // The map saved under CACHE_SALER_LIST is the starting point. Each sale-list row in
        // dataJson is then added under invoiceCode_invoiceNo, skipping serial numbers already
        // listed. An empty result removes the cache entry. The map is returned but not saved;
        // cacheInvoiceList saves it after adding the uploaded pages.
        PageCache page = new PageCache(pageId);
        Map<String, List<String>> attachMap = new HashMap<>(8);
        if (dataJson != null) {
            //取临时变量中的attachMap，更新为最新的数据
            String cache = page.get(CACHE_SALER_LIST);
            if (!StringUtils.isEmpty(cache)) {
                attachMap = SerializationUtils.fromJsonString(cache, attachMap.getClass());
            }
            //循环处理实际的数据
            for (Map.Entry<String, Object> entry : dataJson.entrySet()) {
                String serialNo = entry.getKey();
                JSONObject valueObj = dataJson.getJSONObject(serialNo);
                // Only rows whose numeric invoiceType equals typeofsalerlist are grouped. Ordinary
                // invoices never enter this map.
                if (typeofsalerlist.equals(valueObj.getLong("invoiceType"))) {
                    String no = valueObj.getString("invoiceCode") + "_" + valueObj.getString("invoiceNo");
                    List<String> list = attachMap.get(no);
                    if (list == null) {
                        list = new ArrayList<>(8);
                        list.add(serialNo);
                    } else if (!list.contains(serialNo)) {
                        list.add(serialNo);
                    }
                    attachMap.put(no, list);
                }
            }
        }

        if (CollectionUtils.isEmpty(attachMap)) {
            page.remove(CACHE_SALER_LIST);
        }

        return attachMap;
    }

    /**
     * Stores the sale-list map as JSON. When CollectionUtils.isEmpty reports the map empty, the
     * entry is removed instead, so an old list does not outlive a refresh that found no pages.
     */
    public static void setCacheSaleList(String pageId, Map<String, List<String>> attachMap) {
        if (CollectionUtils.isEmpty(attachMap)) {
            new PageCache(pageId).remove(CACHE_SALER_LIST);
        } else {
            new PageCache(pageId).put(CACHE_SALER_LIST, SerializationUtils.toJsonString(attachMap));
        }
    }

    /**
     * Reads the map saved by setCacheSaleList. A missing or empty entry yields a new empty HashMap
     * rather than null.
     */
    public static Map<String, List<String>> getCacheSaleList(String pageId) {
        PageCache page = new PageCache(pageId);
        Map<String, List<String>> attachMap = new HashMap<>(8);
        String cache = page.get(CACHE_SALER_LIST);
        if (!StringUtils.isEmpty(cache)) {
            attachMap = SerializationUtils.fromJsonString(cache, attachMap.getClass());
            return attachMap;
        }

        return attachMap;
    }


    /***
     * 按发票代码_号码汇总清单流水号
     */
    private static Map<String, List<String>> getExistsAttach(JSONObject dataJson) {
        // Uses the same invoiceCode_invoiceNo grouping as getExistsSaleList, but from dataJson
        // alone, without merging the page cache. A serialNo is appended every time it is met, with
        // no duplicate check.
        Map<String, List<String>> attachMap = new HashMap<>(8);
        if (dataJson != null) {
            for (Map.Entry<String, Object> entry : dataJson.entrySet()) {
                String serialNo = entry.getKey();
                JSONObject valueObj = dataJson.getJSONObject(serialNo);
                if (typeofsalerlist.equals(valueObj.getLong("invoiceType"))) {
                    String no = valueObj.getString("invoiceCode") + "_" + valueObj.getString("invoiceNo");
                    List<String> list = attachMap.get(no);
                    if (list == null) {
                        list = new ArrayList<>(8);
                    }
                    list.add(serialNo);
                    attachMap.put(no, list);
                }
            }
        }
        return attachMap;
    }

    /**
     * 生成实际需要展示的识别结果
     */
    private static JSONObject getFinalResult(JSONObject orderedDataJson, Map<String, List<String>> existsSaleList, List<Long> invoiceIds) {
        // Builds the display map. All non-sale-list rows keep their order. After them comes one
        // row per invoiceCode_invoiceNo group of sale-list images: the page with the largest
        // bindNum, with num set to the invoice's recorded page count. Page totals and bound counts
        // are then refreshed from rim_attach.
        JSONObject result = new JSONObject(true);

        // Sale-list rows are grouped by invoiceCode_invoiceNo. Collectors.groupingBy builds a
        // HashMap, so the summary rows follow all invoices in no fixed order among themselves.
        Map<String, List<Map.Entry<String, Object>>> collect = orderedDataJson.entrySet().stream().filter(f -> {
            JSONObject valueObj = (JSONObject) f.getValue();
            if (typeofsalerlist.equals(valueObj.getLong("invoiceType"))) {
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.groupingBy(item -> {
            JSONObject valueObj = (JSONObject) item.getValue();
            return valueObj.getString("invoiceCode") + "_" + valueObj.getString("invoiceNo");
        }));

        orderedDataJson.entrySet().stream().forEach(f -> {
            JSONObject valueObj = (JSONObject) f.getValue();
            if (!typeofsalerlist.equals(valueObj.getLong("invoiceType"))) {
                result.put(f.getKey(), valueObj);
            }
        });

        for (Map.Entry<String, List<Map.Entry<String, Object>>> entry : collect.entrySet()) {
            List<Map.Entry<String, Object>> valueList = entry.getValue();
            // 取bindNum最大的清单附件进行展示
            Map.Entry<String, Object> attachEntry = valueList.stream().max((i, j) -> {
                JSONObject valueObj = (JSONObject) i.getValue();
                JSONObject valueObj2 = (JSONObject) j.getValue();
                Integer bindNum = BigDecimalUtil.transDecimal(valueObj.get("bindNum")).intValue();
                return Integer.compare(bindNum, BigDecimalUtil.transDecimal(valueObj2.get("bindNum")).intValue());
            }).get();
            JSONObject maxValue = (JSONObject) attachEntry.getValue();

            // 计算num  获取当前清单的num
            String no = maxValue.getString("invoiceCode") + "_" + maxValue.getString("invoiceNo");
            List<String> list = existsSaleList.get(no);
            logger.info("existsSaleList:{},{}", existsSaleList);
            if (list != null && list.size() > 0) {
                maxValue.put("num", list.size());
            } else {
                maxValue.put("num", 1);
            }
            // The summary row is stored under its own serialNo. The group's other pages are left
            // out of the result.
            result.put(maxValue.getString("serialNo"), maxValue);
        }

        // 拉取最新的清单页数 【比较 清单当前最新总页数 和 早前清单提取的总页数 大小】
        // 更新清单总页码数 更新当前清单数量
        fixSaleListNumInfo(result);
        return result;
    }

    /**
     * For each real invoice that carries salelistSum, loads the rim_attach rows whose attach_no
     * equals its invoiceCode_invoiceNo. It takes page_sum from the first row when that value is
     * non-zero, then counts bound pages. Both values are written onto every result row with that
     * attach_no. Each such invoice costs two loads, one here and one in getBindNumByAttachNo.
     */
    private static void fixSaleListNumInfo(JSONObject result) {
        if (result.isEmpty()) {
            return;
        }
        List<Map.Entry<String, Object>> normalInvoiceList = result.entrySet().stream().filter(f -> {
            JSONObject valueObj = (JSONObject) f.getValue();
            if (!typeofsalerlist.equals(valueObj.getLong("invoiceType"))) {
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.toList());
        for (Map.Entry<String, Object> normalEntry : normalInvoiceList) {
            JSONObject normalEntryValue = (JSONObject) normalEntry.getValue();
            String salelistSum = normalEntryValue.getString("salelistSum");
            // 无需清单页码
            if (StringUtils.isEmpty(salelistSum)) {
                // Invoices without salelistSum have no sale list to reconcile and are skipped.
                continue;
            }
            String attachNo = normalEntryValue.getString("invoiceCode") + "_" + normalEntryValue.getString("invoiceNo");
            QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
            String attachFields = MetadataUtil.getFields("rim_attach");
            DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
                    new QFilter[]{attachNoFilter});
            if (attachCollect != null && attachCollect.length > 0) {
                DynamicObject attachOne = attachCollect[0];
                int pageSum = attachOne.getInt("page_sum");
                // A page_sum of zero is ignored, so a record without a page total keeps the
                // recognised value. For example, salelistSum "5" with page_sum 7 becomes "7", and
                // with page_sum 0 it stays "5".
                if (!String.valueOf(pageSum).equals(salelistSum) && pageSum != 0) {
                    salelistSum = String.valueOf(pageSum);
                }
            }
            String bindNum = getBindNumByAttachNo(attachNo);
            // 批量更新
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                JSONObject entryValue = (JSONObject) entry.getValue();
                if (StringUtils.isNotEmpty(entryValue.getString("attach_no")) && attachNo.equals(entryValue.getString("attach_no"))) {
                    entryValue.put("salelistSum", salelistSum);
                    entryValue.put("bindNum", bindNum);
                }
            }
        }
    }

    /**
     * Counts bound sale-list pages for one attach_no. When salelistposturl is configured, only
     * rows with a non-zero page_no that checkBind accepts are counted, once per distinct page_no,
     * so two bound copies of page 2 count as 1. Otherwise every bound row counts, copies included.
     * The result is a string, "0" when nothing is found.
     */
    private static String getBindNumByAttachNo(String attachNo) {
        QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
        String attachFields = MetadataUtil.getFields("rim_attach");
        DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
                new QFilter[]{attachNoFilter});
        int bindNum = 0;
        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
        String url = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
        if (attachCollect != null && attachCollect.length > 0) {
            if (StringUtils.isNotEmpty(url)) {
                Set<Integer> numSet = Arrays.stream(attachCollect).filter(f -> {
                    if (f.getInt("page_no") == 0) {
                        return false;
                    }
                    Long attachId = f.getLong("id");
                    boolean isBind = recognitionCheckHelper.checkBind(attachId);
                    if (!isBind) {
                        return false;
                    } else {
                        return true;
                    }
                }).map(m -> m.getInt("page_no")).collect(Collectors.toSet());
                bindNum = numSet.size();
            } else {
                for (DynamicObject attachObject : attachCollect) {
                    Long attachId = attachObject.getLong("id");
                    boolean isBind = recognitionCheckHelper.checkBind(attachId);
                    if (isBind) {
                        bindNum++;
                    }
                }
            }
        }
        return String.valueOf(bindNum);
    }

    /**
     * Gives each uploaded row a sequence number in the CacheHelper map, unless it already has a
     * positive one. A row's own uploadSeq is used when present. Otherwise
     * RecognitionCheckService.getInvoiceSeq builds one from this call's millisecond timestamp
     * string, 0 and the row's position i. A null or empty array changes nothing.
     */
    public static void cacheInvoiceSeqRelation(JSONArray invoiceArray) {
        if (invoiceArray == null || invoiceArray.size() == 0) {
            return;
        }
        String seqDataStr = CacheHelper.get(CACHE_INVOICE_SEQ_DATA);
        // fastjson returns null when parsing a missing string, and that case starts a fresh map.
        JSONObject seqData = JSONObject.parseObject(seqDataStr);
        if (seqData == null) {
            seqData = new JSONObject();
        }
        String uploadIndex = String.valueOf(System.currentTimeMillis());
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            String mainId = invoice.getString("mainId");
            Long uploadSeq = invoice.getLong("uploadSeq");
            String seqMapKey = invoice.getString("serialNo");
            //不存在serialNo，放mainId
            if (org.apache.commons.lang3.StringUtils.isEmpty(seqMapKey)) {
                seqMapKey = mainId;
            }
            Long oldSeq = seqData.getLong(seqMapKey);
            // An existing positive sequence is never overwritten. Re-uploading a row therefore
            // keeps its original place in the list.
            if (oldSeq == null || oldSeq <= 0) {
                if (uploadSeq == null) {
                    seqData.put(seqMapKey, RecognitionCheckService.getInvoiceSeq(uploadIndex, 0, i));
                } else {
                    seqData.put(seqMapKey, uploadSeq);
                }
            }
        }
        // The whole map is written back on each call, with 600 as the expiry argument of
        // CacheHelper.put.
        CacheHelper.put(CACHE_INVOICE_SEQ_DATA, seqData.toJSONString(), 600);
    }

    /**
     * Returns the sequence map as a list of {serialNo, seq} maps sorted by ascending seq, with
     * each seq converted to long through transDecimal. A missing cache entry gives an empty list.
     * For example, {a:20, b:5} yields b first, then a.
     */
    public static List<Map<String, Object>> getOrderedInvoiceSeqRelation() {
        String seqDataStr = CacheHelper.get(CACHE_INVOICE_SEQ_DATA);
        JSONObject invoiceSeq = JSONObject.parseObject(seqDataStr);
        List<Map<String, Object>> invoiceArray = new ArrayList<>(16);
        if (invoiceSeq != null) {
            for (Map.Entry<String, Object> obj : invoiceSeq.entrySet()) {
                Map<String, Object> invoiceSeqMap = new HashMap<>(2);
                invoiceSeqMap.put("serialNo", obj.getKey());
                invoiceSeqMap.put("seq", obj.getValue());
                invoiceArray.add(invoiceSeqMap);
            }
        }
        if (invoiceArray.size() > 0) {
            Collections.sort(invoiceArray, (o1, o2) -> {
                Long uploadSeq1 = BigDecimalUtil.transDecimal(o1.get("seq")).longValue();
                Long uploadSeq2 = BigDecimalUtil.transDecimal(o2.get("seq")).longValue();
                return uploadSeq1.compareTo(uploadSeq2);
            });
        }
        return invoiceArray;
    }


    /**
     * 根据流水号从缓存中获取索引，未获取到则重新设置索引
     */
    public static JSONObject recountFileIndex(String pageId, Map<String, Object> customParam, int invoiceIndex, JSONObject invoice) {
        // Uses a different lock name from cacheInvoiceList, so the two methods do not exclude each
        // other for one page. After 30 failed tryLock(500) calls the method returns null.
        try (DLock lock = DLock.create("recountFileIndex" + pageId, "重新设置发票索引")) {
            for (int i = 0; i < 30; i++) {
                if (lock.tryLock(500)) {
                    try {
                        // dataJson is read and returned unchanged. The real output is the
                        // fileIndex and imageType written into the passed invoice, plus the
                        // counters saved in the page cache.
                        JSONObject dataJson = getInvoiceDataCache(pageId);
                        logger.info("调用重新设置发票索引方法的次数");
                        //文件索引以流水号为准
                        String serialNo = invoice.getString("serialNo");
                        // A missing serialNo is generated and written back into the invoice, so a
                        // later call for the same object finds the index assigned here.
                        if (StringUtils.isEmpty(serialNo)) {
                            serialNo = UUID.randomUUIDZero();
                            invoice.put("serialNo", serialNo);
                        }
                        // collect_expenseNum holds the page's current business document number.
                        // Whether it is set decides if indexes are grouped per document or run as
                        // a single page-wide sequence.
                        String expenseNum = new PageCache(pageId).get("collect_expenseNum");
                        logger.info("[{}]单据的流水号是[{}]", expenseNum, serialNo);
                        // For OTHER_INVOICE rows, the first barcode entry, when non-empty, is
                        // taken as a document number. It replaces expenseNum, becomes the lookup
                        // key instead of the serialNo, and is saved as the page's current
                        // document.
                        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                            JSONArray barcodeArray = invoice.getJSONArray("barcode");
                            if (!CollectionUtils.isEmpty(barcodeArray)) {
                                String expenseNumTemp = (String) barcodeArray.get(0);
                                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                                    expenseNum = expenseNumTemp;
                                    serialNo = expenseNumTemp;
                                    logger.info("再一次设置的单据号是：[{}]", expenseNum);
                                    new PageCache(pageId).put("collect_expenseNum", expenseNum);
                                }
                            }
                        }
                        JSONObject invoiceSeqCache;
                        // serial_no_index maps a serialNo (or barcode) to its assigned fileIndex.
                        // This map keeps indexes stable: repeated calls for the same image return
                        // the same number.
                        String cache = new PageCache(pageId).get("serial_no_index");
                        if (StringUtils.isNotEmpty(cache)) {
                            invoiceSeqCache = JSON.parseObject(cache);
                        } else {
                            invoiceSeqCache = new JSONObject();
                        }
                        // 先获取
                        Integer index = invoiceSeqCache.getInteger(serialNo);
                        logger.info("流水号[{}]对应的索引是[{}]", serialNo, index);
                        // For a known key, the index is reused and only imageType is set. It is
                        // "attachment" for OTHER_INVOICE without a usable barcode, "cover" for
                        // OTHER_INVOICE with one, and "invoice" for every other type.
                        if (index != null && StringUtils.isNotEmpty(serialNo)) {
                            invoice.put("fileIndex", index);
                            if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                JSONArray barcodeArray = invoice.getJSONArray("barcode");
                                if (CollectionUtils.isEmpty(barcodeArray) || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                                    invoice.put("imageType", "attachment");
                                } else {
                                    invoice.put("imageType", "cover");
                                }
                            } else {
                                invoice.put("imageType", "invoice");
                            }
                        } else {
                            // For an unknown key, a new index is taken from
                            // CACHE_EXPENSE_MAX_SEQ_DATA, which stores the highest index given out
                            // per document number.
                            String expenseMaxSeqCache = new PageCache(pageId).get(CACHE_EXPENSE_MAX_SEQ_DATA);
                            JSONObject expenseMaxIndex;
                            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                            } else {
                                expenseMaxIndex = new JSONObject();
                            }
                            logger.info("[{}]单据的索引缓存是[{}]", expenseNum, expenseMaxIndex);
                            if (StringUtils.isNotEmpty(expenseNum)) {
                                String maxIndex = expenseMaxIndex.getString(expenseNum);
                                logger.info("[{}]单据的最大索引是[{}]", expenseNum, maxIndex);
                                // The document already has indexes, so this image takes max + 1
                                // and raises the stored max; max 501 gives 502. Only attachments
                                // (OTHER_INVOICE without a barcode) and non-OTHER_INVOICE types
                                // get an index in this branch; an OTHER_INVOICE with a barcode
                                // gets none here.
                                if (StringUtils.isNotEmpty(maxIndex)) {
                                    if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                        JSONArray barcodeArray = invoice.getJSONArray("barcode");
                                        if (CollectionUtils.isEmpty(barcodeArray) || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                                            int attachIndex = Integer.parseInt(maxIndex) + 1;
                                            expenseMaxIndex.put(expenseNum, attachIndex);
                                            new PageCache(pageId).put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                                            invoice.put("fileIndex", attachIndex);
                                            invoice.put("imageType", "attachment");
                                            logger.info("重置索引是[{}]", attachIndex);
                                            if (StringUtils.isNotEmpty(serialNo)) {
                                                invoiceSeqCache.put(serialNo, attachIndex);
                                                new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                            }
                                        }
                                    } else {
                                        int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                                        new PageCache(pageId).put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                                        invoice.put("fileIndex", invoicesIndex);
                                        invoice.put("imageType", "invoice");
                                        logger.info("重置索引是[{}]", invoicesIndex);
                                        if (StringUtils.isNotEmpty(serialNo)) {
                                            invoiceSeqCache.put(serialNo, invoicesIndex);
                                            new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                        }
                                    }
                                } else {
                                    // The first image of a document becomes its cover. With no
                                    // page-wide fileIndex it takes invoiceIndex + 1; otherwise it
                                    // takes the page-wide fileIndex plus 500. That value becomes
                                    // both the new page-wide counter and the document's max. A
                                    // stored fileIndex of 3 gives 503, and the document's next
                                    // invoice then gets 504.
                                    int expenseIndex = ObjectUtils.isEmpty(new PageCache(pageId).get("fileIndex")) ? invoiceIndex + 1 :
                                            Integer.parseInt(new PageCache(pageId).get("fileIndex")) + 500;
                                    new PageCache(pageId).put("fileIndex", String.valueOf(expenseIndex));
                                    expenseMaxIndex.put(expenseNum, expenseIndex);
                                    new PageCache(pageId).put(CACHE_EXPENSE_MAX_SEQ_DATA, expenseMaxIndex.toJSONString());
                                    invoice.put("fileIndex", expenseIndex);
                                    invoice.put("imageType", "cover");
                                    logger.info("重置索引是[{}]", expenseIndex);
                                    if (StringUtils.isNotEmpty(serialNo)) {
                                        invoiceSeqCache.put(serialNo, expenseIndex);
                                        new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                    }
                                }
                            } else {
                                // With no document number, one page-wide counter is used. It
                                // starts at invoiceIndex + 1 and then grows by 1, so a counter of
                                // 7 yields 8. OTHER_INVOICE rows with an empty barcode are marked
                                // as attachments; other types are marked as invoices.
                                int beginIndex = ObjectUtils.isEmpty(new PageCache(pageId).get("fileIndex")) ? invoiceIndex + 1 :
                                        Integer.parseInt(new PageCache(pageId).get("fileIndex")) + 1;
                                new PageCache(pageId).put("fileIndex", String.valueOf(beginIndex));
                                invoice.put("fileIndex", beginIndex);
                                logger.info("重置索引是[{}]", beginIndex);
                                if (StringUtils.isNotEmpty(serialNo)) {
                                    invoiceSeqCache.put(serialNo, beginIndex);
                                    new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                }
                                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                    JSONArray barcodeArray = invoice.getJSONArray("barcode");
                                    if (CollectionUtils.isEmpty(barcodeArray) || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                                        invoice.put("imageType", "attachment");
                                    }
                                } else {
                                    invoice.put("imageType", "invoice");
                                }
                            }
                        }
                        return dataJson;
                    } finally {
                        lock.unlock();
                    }
                }
            }
            // Returned only when every lock attempt fails. The invoice is then left without a
            // fileIndex.
            return null;
        }
    }

    /**
     * 查出发票关联的业务单据号码
     */
    private static List<String> findExpenseNums(JSONObject invoiceJson) {
        // Looks up expense relations by the invoice's serialNo and returns every related
        // expense_num, in the order the relation service returns them. The list may be empty.
        QFilter qFilters = new QFilter("serial_no", "=", invoiceJson.getString("serialNo"));
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        DynamicObjectCollection relCollection = expenseRelationService.findByFilter("expense_num", qFilters);
        List<String> expenseNums = relCollection.stream().map(c -> c.getString("expense_num")).collect(Collectors.toList());
        return expenseNums;
    }

    /**
     * Renders one grid for a single invoice type. Only rows whose invoiceType equals type are
     * included, numbered from 1 in map order. Each row holds a rowkey cell with its serialNo
     * followed by one cell per column. The payload goes to the custom_invoice control with operate
     * loadData and a timestamp, and its table id joins pageId and type.
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoiceArray, Long type) {
        logger.info(invoiceArray.size() + "采集签收预览发票：" + invoiceArray);
        List<List<Column>> invoiceList = new ArrayList<>(16);
        // i is the 1-based position among the included rows. updateColumn uses it to choose where
        // a row's tooltip opens.
        int i = 0;
        boolean firstFlag = true;
        List<Column> columnList = getColumnListByInvoiceType(type);
        int width = 0;
        for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            Long invoiceType = obj.getLong("invoiceType");
            // invoiceType is compared with Long.equals, so a row without invoiceType cannot be
            // skipped safely here; every cached row is expected to carry one.
            if (!invoiceType.equals(type)) {
                continue;
            }
            i++;
            List<Column> data = new ArrayList<>(8);
            data.add(new Column("rowkey", "rowkey", null, obj.getString("serialNo")));
            for (Column column : columnList) {
                InvoiceCollectPluginService.updateColumn(column, data, obj, i);
                // Widths are summed only during the first included row, since every row uses the
                // same column list. For the ordinary electronic list the sum is 70 + 50 + 230 + 11
                // × 70 = 1120. With no included rows the width stays 0.
                if (firstFlag) {
                    width += getWidth(column.getStyle());
                }
            }
            firstFlag = false;
            invoiceList.add(data);
        }
        String pageId = plugin.getView().getPageId();
        CustomControl customInvoiceControl = (CustomControl) plugin.getControl("custom_invoice");
        JSONObject customInvoiceMap = new JSONObject();
        customInvoiceMap.put("clomuns", columnList);
        customInvoiceMap.put("data", invoiceList);
        customInvoiceMap.put("tableStyle", "width:" + width + "px;margin-left:0;");
        customInvoiceMap.put("tableId", pageId + "_customInvoice_" + type);
        customInvoiceMap.put("operate", "loadData");
        customInvoiceMap.put("time", System.currentTimeMillis());
        customInvoiceControl.setData(customInvoiceMap);
    }

    /**
     * Parses the number between "width:" and the next "px"; for "text-align:left;width:70px;" that
     * is 70. It returns 100 when the style is empty or lacks either marker. It also returns 100
     * when "width:" stands at position 0, because the check is index > 0.
     */
    private static int getWidth(String style) {
        if (StringUtils.isNotEmpty(style)) {
            int widthIndex = style.indexOf("width:");
            if (widthIndex > 0) {
                int pxIndex = style.indexOf("px", widthIndex);
                if (pxIndex > 0) {
                    String whidthStr = style.substring(widthIndex + 6, pxIndex);
                    return BigDecimalUtil.transDecimal(whidthStr).intValue();
                }

            }
        }
        return 100;
    }


    /**
     * Column sets per invoice type, filled once in the static block and shared by every grid. Each
     * Column holds a title, a data field and a CSS style whose width getWidth reads. A comma list
     * in the field names alternative keys.
     */
    private static final List<Column> ORDINARY_ELECTRON_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> SPECIAL_ELECTRON_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> ORDINARY_PAPER_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> SPECIAL_PAPER_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> ORDINARY_ROLL_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> GENERAL_PAPER_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> GENERAL_ELECTRON_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> TAXI_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> TRAIN_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> AIR_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> OTHER_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> MOTOR_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> USEDCAR_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> QUOTA_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> TOLL_ELECTRON_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> TRANSPORT_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> ROAD_BRIDGE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> TAX_PROOF_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> BOAT_INVOICE_COLUMN_LIST = new ArrayList<>(16);
    private static final List<Column> HGJKS_INVOICE_COLUMN_LIST = new ArrayList<>(8);
    private static final List<Column> TRAIN_REFUND_COLUMN_LIST = new ArrayList<>(6);
    private static final List<Column> FINANCIAL_INVOICE_COLUMN_LIST = new ArrayList<>(12);
    private static final List<Column> ELECTRIC_ORDINARY_COLUMN_LIST = new ArrayList<>(6);//电子票据-普通
    private static final List<Column> ELECTRIC_SPECIAL_COLUMN_LIST = new ArrayList<>(6);//电子票据-专用
    private static final List<Column> SALERLIST_COLUMN_LIST = new ArrayList<>(6);//清单影像

    /**
     * Every list except the sale-list one begins with operate, status and invoice_info and ends
     * with expenseNum, which updateColumn renders specially. Identity-number columns take an extra
     * true argument.
     */
    static
    {
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        ORDINARY_ELECTRON_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        SPECIAL_ELECTRON_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        ORDINARY_PAPER_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        SPECIAL_PAPER_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        ORDINARY_ROLL_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        GENERAL_PAPER_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        GENERAL_ELECTRON_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("金额", "totalAmount", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("乘车日期", "invoiceDate", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("上车时间", "timeGetOn", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("下车时间", "timeGetOff", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("打车里程", "mileage", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("发票所在地", "place", "text-align:left;width:70px;"));
        TAXI_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("票号", "printingSequenceNo", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("车次", "trainNum", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("乘车日期", "travelDate", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("出发点", "stationGetOn", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("目的地", "stationGetOff", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("姓名", "passengerName", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("身份证号", "customerIdentityNum", "text-align:left;width:70px;", true));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("座位等级", "seat", "text-align:left;width:70px;"));
        TRAIN_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("电子票号", "electronicTicketNum", "text-align:left;width:170px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("印刷序号", "printNum", "text-align:left;width:100px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:100px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("乘机日期", "invoiceDate", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("出发点", "placeOfDeparture", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("目的地", "destination", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("姓名", "customerName", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("身份证号", "customerIdentityNum", "text-align:left;width:70px;", true));
        AIR_INVOICE_COLUMN_LIST.add(new Column("座位等级", "seatGrade", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("票价", "invoiceAmount", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("机场建设费", "airportConstructionFee", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("燃油附加费", "fuelSurcharge", "text-align:left;width:70px;"));
        AIR_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        OTHER_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        OTHER_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        OTHER_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        OTHER_INVOICE_COLUMN_LIST.add(new Column("金额", "totalAmount", "text-align:left;width:70px;"));
        OTHER_INVOICE_COLUMN_LIST.add(new Column("备注", "remark", "text-align:left;width:70px;"));
        OTHER_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("开票时间", "invoiceDate", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        MOTOR_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("金额", "totalAmount", "text-align:left;width:70px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("开票时间", "invoiceDate", "text-align:left;width:70px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("购买方名称", "buyerName", "text-align:left;width:70px;"));
        // Multi-key fields are resolved by updateColumn, which shows the last non-empty key in the
        // list. A present buyerTaxNo therefore wins over buyerIdNo, and salerTaxNo wins over both
        // seller id spellings.
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("购买方证件号", "buyerIdNo,buyerTaxNo", "text-align:left;width:70px;", true));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("销售方名称", "salerName", "text-align:left;width:70px;"));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("销售方证件号", "salerIdNo,salerIdNO,salerTaxNo", "text-align:left;width:70px;", true));
        USEDCAR_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("金额", "totalAmount", "text-align:left;width:70px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("发票所在地", "place", "text-align:left;width:70px;"));
        QUOTA_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("开票时间", "invoiceDate", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount,amount", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("税额", "totalTaxAmount,taxAmount", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        TOLL_ELECTRON_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("乘车日期", "invoiceDate", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("出发点", "stationGetOn", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("目的地", "stationGetOff", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("姓名", "passengerName", "text-align:left;width:70px;"));
        TRANSPORT_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("金额", "totalAmount", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("入口", "entrance", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("出口", "exit", "text-align:left;width:70px;"));
        // ftime and time hold the same information under two names; when both are non-empty, time
        // is shown.
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("时间", "ftime,time", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("发票所在地", "place", "text-align:left;width:70px;"));
        ROAD_BRIDGE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("完税证明号码", "taxPaidProofNo", "text-align:left;width:70px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("金额", "totalAmount", "text-align:left;width:70px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("填发日期", "invoiceDate", "text-align:left;width:70px;"));
        TAX_PROOF_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("乘船日期", "invoiceDate", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("出发点", "stationGetOn", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("目的地", "stationGetOff", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("姓名", "passengerName", "text-align:left;width:70px;"));
        BOAT_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("缴款书号码", "customDeclarationNo", "text-align:left;width:70px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("填发日期", "invoiceDate", "text-align:left;width:70px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("合计金额", "totalAmount", "text-align:left;width:70px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("缴款单位一名称", "deptName", "text-align:left;width:70px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("缴款单位二名称", "secondDeptName", "text-align:left;width:70px;"));
        HGJKS_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        TRAIN_REFUND_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        TRAIN_REFUND_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        TRAIN_REFUND_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        TRAIN_REFUND_COLUMN_LIST.add(new Column("收据号码", "number", "text-align:left;width:70px;"));
        TRAIN_REFUND_COLUMN_LIST.add(new Column("金额", "totalAmount", "text-align:left;width:70px;"));
        TRAIN_REFUND_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("票据代码", "invoiceCode", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("票据号码", "invoiceNo", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("开票时间", "invoiceDate", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("总金额", "totalAmount", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("开票单位代码", "invoicingPartyCode", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("开票单位名称", "invoicingPartyName", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("交款人代码", "payerPartyCode", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("交款人名称", "payerPartyName", "text-align:left;width:70px;"));
        FINANCIAL_INVOICE_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("票据号码", "invoiceNo", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount,amount", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("税额", "totalTaxAmount,taxAmount", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        ELECTRIC_ORDINARY_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("提示", "status", "text-align:left;width:50px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("票据号码", "invoiceNo", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("开票日期", "invoiceDate", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("不含税金额", "invoiceAmount,amount", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("税额", "totalTaxAmount,taxAmount", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("销方名称", "salerName", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("销方纳税识别号", "salerTaxNo", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("购方名称", "buyerName", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("购方纳税识别号", "buyerTaxNo", "text-align:left;width:70px;"));
        ELECTRIC_SPECIAL_COLUMN_LIST.add(new Column("业务单据", "expenseNum", "text-align:left;width:70px;"));
        // The sale-list grid has no status or invoice_info column. It shows the counts set during
        // sale-list collapsing and reconciliation: bindNum, salelistSum and num.
        SALERLIST_COLUMN_LIST.add(new Column("操作列", "operate", "text-align:left;width:70px;"));
        SALERLIST_COLUMN_LIST.add(new Column("发票代码", "invoiceCode", "text-align:left;width:70px;"));
        SALERLIST_COLUMN_LIST.add(new Column("发票号码", "invoiceNo", "text-align:left;width:70px;"));
        SALERLIST_COLUMN_LIST.add(new Column("当前清单数量", "bindNum", "text-align:left;width:70px;"));
        SALERLIST_COLUMN_LIST.add(new Column("清单总页码数", "salelistSum", "text-align:left;width:70px;"));
        SALERLIST_COLUMN_LIST.add(new Column("本次上传份数", "num", "text-align:left;width:70px;"));
    }

    /**
     * Compares the numeric type with each enum code in turn, and with the sale-list type last. An
     * unmatched or null type returns null.
     */
    private static List<Column> getColumnListByInvoiceType(Long invoiceType) {
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
            return ORDINARY_ELECTRON_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
            return SPECIAL_ELECTRON_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
            return ORDINARY_PAPER_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            return SPECIAL_PAPER_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
            return ORDINARY_ROLL_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)) {
            return GENERAL_PAPER_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            return GENERAL_ELECTRON_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            return TAXI_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            return TRAIN_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return AIR_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            return OTHER_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            return MOTOR_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            return USEDCAR_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            return QUOTA_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            return TOLL_ELECTRON_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            return TRANSPORT_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            return ROAD_BRIDGE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            return TAX_PROOF_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            return BOAT_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return HGJKS_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            return TRAIN_REFUND_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            return FINANCIAL_INVOICE_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            return ELECTRIC_ORDINARY_COLUMN_LIST;
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            return ELECTRIC_SPECIAL_COLUMN_LIST;
        } else if (typeofsalerlist.equals(invoiceType)) {
            return SALERLIST_COLUMN_LIST;
        }
        return null;
    }

    private static void updateColumn(Column column, List<Column> data, JSONObject obj, int i) {
        // Builds one cell's HTML for a row and appends a clone of the column carrying that text.
        // errorLevel drives the status icon. Icon paths are prefixed with the client context path
        // taken from RequestContext.
        String level = (String) obj.get("errorLevel");
        String contextPath = RequestContext.get().getClientFullContextPath();
        StringBuilder text = new StringBuilder();
        // Sale-list rows always get the viewAttach preview action. Invoices get the edit icon when
        // canEdit allows it and the preview icon otherwise. Both invoice icons use clickkey
        // viewInvoice, so the client can tell them apart only by icon and title.
        if ("operate".equals(column.getField())) {
            if (typeofsalerlist.equals(obj.getLong("invoiceType"))) {
                text.append("</span><span class=\"_2fitdDwA unukSyOk kdfont kdfont-yanjing kd-hover-color click_class\" clickkey=\"viewAttach\" title=\"预览\"></span>");
            } else {
                if (canEdit(obj)) {
                    text.append("</span><span class=\"_2fitdDwA unukSyOk kdfont kdfont-bianji kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"编辑\"></span>");
                } else {
                    text.append("</span><span class=\"_2fitdDwA unukSyOk kdfont kdfont-yanjing kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"预览\"></span>");
                }
            }
        } else if ("status".equals(column.getField())) {
            String icons = null;
            // errorLevel "0" or "1" shows the fail icon and "2" shows the remind icon. Any other
            // value, or none, leaves the cell empty.
            if ("0".equals(level) || "1".equals(level)) {
                icons = "icons/pc/state/fail_28_28.png";
            } else if ("2".equals(level)) {
                icons = "icons/pc/state/remind_28_28.png";
            }
            if (icons != null) {
                //动态第二个值渲染图标提示
                if (i > 4) {
                    text.append("<a class=\"outTipsText topTip\"><img class=\"tipIcon\" src=\"");
                } else {
                    text.append("<a class=\"outTipsText bottomTip\"><img class=\"tipIcon\" src=\"");
                }
                //图标路径需拼接环境上下文路径
                text.append(contextPath);
                text.append(icons).append("\"/><div class=\"tipsText\" style=\"display:none;\">");
                // validateMessage_html is inserted as-is into the hidden tooltip div, while
                // ordinary cells pass through htmlEncode.
                text.append(obj.getString("validateMessage_html"));
                text.append("</div></a>&nbsp;");
            } else {
                text.append("");
            }
        } else if ("invoice_info".equals(column.getField())) {
            //发票信息图标显示
            text.append(getImageKey(contextPath, obj.getString(column.getField())));
        } else if ("expenseNum".equals(column.getField())) {
            // A missing expenseNum becomes an empty string, which still produces a link with empty
            // text; only the exact value "," is skipped. The first number is shown, with "..."
            // when more follow, and the full list goes into the title.
            Object value = Optional.ofNullable(obj.get(column.getField())).orElse("");
            String valueStr = value.toString();
            if (!",".equals(valueStr)) {
                String[] valueKeys = valueStr.split(",");
                String valueName = valueKeys[0];
                if (valueKeys.length > 1) {
                    valueName += "...";
                }
                text.append("</span><span class=\"f3ijJpks _3mxww4IO link-color  grid-hyper-link click_class\"" +
                        " clickkey=\"openInvoice\"");
                text.append("title=\"").append(valueStr).append("\">").append(valueName);
                text.append("</span>");
            }
        } else {
            // A comma-separated field name is tried key by key, and the last non-empty value wins.
            // With invoiceAmount 100 and amount 90, the cell shows 90.
            Object value = null;
            if (column.getField().contains(",")) {
                String[] valueKeys = column.getField().split(",");
                for (String valueKey : valueKeys) {
                    if (obj.get(valueKey) != null && StringUtils.isNotEmpty(obj.get(valueKey).toString())) {
                        value = obj.get(valueKey);
                    }
                }
            } else {
                value = obj.get(column.getField());
            }
            if (value == null) {
                text.append("");
            } else {
                // Money columns are converted to decimals and formatted with the pattern above.
                // invoiceAmount is not in this list and is shown without that formatting.
                // Encrypted columns go through InvoiceConvertService.encrypt, and everything else
                // is HTML-encoded.
                if ("totalTaxAmount".equals(column.getField()) || "totalAmount".equals(column.getField()) || "airportConstructionFee".equals(column.getField()) || "fuelSurcharge".equals(column.getField())) {
                    text.append(BigDecimalUtil.format(BigDecimalUtil.transDecimal(value), format));
                } else {
                    if (column.isEncrypt()) {
                        text.append(InvoiceConvertService.encrypt(value));
                    } else {
                        text.append(DynamicObjectUtil.htmlEncode(value));
                    }
                }
            }
        }
        // The cell is the Column returned by clone with this row's text. It is added after the
        // rowkey cell and any earlier cells.
        data.add(column.clone(text.toString()));
    }

    /**
     * Turns the comma list in invoice_info into img tags. Each key found in imgMap that has an
     * image key becomes an icon: its src is the context path plus the image key without its first
     * character, and its title is the item name. Unknown keys and empty items are dropped.
     */
    private static String getImageKey(String contextPath, String invoiceInfo) {
        if (invoiceInfo == null) {
            return "";
        }
        // imgMap is filled on first use. If getImgMap finds no invoice_info property it stays
        // null, and the lookup is repeated on the next call.
        if (MapUtils.isEmpty(imgMap)) {
            imgMap = getImgMap();
        }
        String[] items = invoiceInfo.split(",");
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (imgMap != null) {
                ValueMapItem img = imgMap.get(item);
                if (img != null && img.getImageKey() != null) {
                    sb.append("<img src=\"").append(contextPath).append(img.getImageKey().substring(1));
                    sb.append("\" title=\"").append(img.getName()).append("\"/>&nbsp;");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 发票信息的图标
     */
    private static Map<String, ValueMapItem> getImgMap() {
        // Reads the rim_invoice entity metadata, casts its invoice_info property to MulComboProp,
        // and maps each combo value to its item. Returns null when the entity has no such
        // property.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        Map<String, ValueMapItem> map = new HashMap<>(16);
        for (IDataEntityProperty property : mainPros) {
            if (property.getName().equals("invoice_info")) {
                MulComboProp prop = (MulComboProp) property;
                List<ValueMapItem> items = prop.getComboItems();
                for (ValueMapItem item : items) {
                    map.put(item.getValue(), item);
                }
                return map;
            }
        }
        return null;
    }

    /**
     * 是否允许编辑
     */
    public static Boolean canEdit(JSONObject invoiceJson) {
        // An invoice is locked when expenseStatus is set to anything other than "1", or when
        // needCheck is true for its type and checkStatus is "1". Otherwise it may be edited,
        // including when both fields are absent.
        String expenseStatus = invoiceJson.getString("expenseStatus");
        if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
            return Boolean.FALSE;
        }
        String invoiceType = invoiceJson.getString("invoiceType");
        String checkStatus = invoiceJson.getString("checkStatus");
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Works like canEdit, except that a checked invoice of a type needing checks stays editable
     * when invoice_info lacks "ch_1". With checkStatus "1", invoice_info "ch_3" is editable and
     * "ch_1" is not. invoice_info must be present whenever that branch is reached.
     */
    public static Boolean canEditInvoice(JSONObject invoiceJson) {
        String expenseStatus = invoiceJson.getString("expenseStatus");
        if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
            return Boolean.FALSE;
        }
        String invoiceType = invoiceJson.getString("invoiceType");
        String checkStatus = invoiceJson.getString("checkStatus");
        String invoiceInfo = invoiceJson.getString("invoice_info");
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus)) {
            if (invoiceInfo.indexOf("ch_1") == -1) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    //获取缓存中的发票列表信息
    public static JSONObject getInvoiceDataCache(String pageId) {
        //从页面加载缓存
        String cache = new PageCache(pageId).get(CACHE_INVOICE_DATA);
        // OrderedField keeps the stored key order, which is the display order written by
        // cacheInvoiceList. A missing entry gives a new empty JSONObject.
        if (StringUtils.isNotEmpty(cache)) {
            return JSON.parseObject(cache, Feature.OrderedField);
        }
        return new JSONObject();
    }


    //缓存中的发票列表信息
    public static void setInvoiceDataCache(String pageId, String data) {
        //写入页面缓存
        new PageCache(pageId).put(CACHE_INVOICE_DATA, data);
    }

    //获取缓存中已签收的发票顺序
    public static JSONObject getInvoiceSeqCache(String pageId) {
        //从页面加载缓存
        String cache = new PageCache(pageId).get(CACHE_INV_SIGN_SEQ_DATA);
        // Unlike the invoice list, this cache is parsed without OrderedField, so its key order is
        // not preserved. A missing entry gives an empty object rather than null.
        if (StringUtils.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        }
        return new JSONObject();
    }


    //缓存已签收的发票顺序
    public static void setInvoiceSeqCache(String pageId, String data) {
        //写入页面缓存
        new PageCache(pageId).put(CACHE_INV_SIGN_SEQ_DATA, data);
    }

    //获取缓存中的发票查验信息
    public static JSONObject getInvoiceVerifyCache(String pageId) {
        //从页面加载缓存
        String cache = new PageCache(pageId).get(CACHE_INVOICE_VERIFY_DATA);
        // A missing or empty verify entry yields a new empty JSONObject, never null.
        if (StringUtils.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        }
        return new JSONObject();
    }


    //缓存发票查验信息
    public static void setInvoiceVerifyCache(String pageId, String data) {
        //写入页面缓存
        new PageCache(pageId).put(CACHE_INVOICE_VERIFY_DATA, data);
    }

    public AbstractFormPlugin getPlugin() {
        return this.plugin;
    }

    /**
     * Only stores the plugin. The static rendering methods take their plugin as a parameter
     * instead of reading this field.
     */
    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }
}

/*
 * Keeps the invoices and attachments gathered on one page in a shared cache keyed by page id, and
 * renders them into two HTML grids: one for importable rows and one for blocked rows. It also
 * builds the page's custom parameters and decides which collection operations to show.
 * cacheInvoiceList takes a distributed lock for the page. Inside it, it merges new input with the
 * cached invoices, verifies saved ones by id, sorts everything by upload sequence, attaches stored
 * files, and writes the result back for an hour. updateInvoiceGrid turns that ordered JSON into
 * the two grids. cacheCustomParam stores the page parameters in the page cache, where
 * getCustomParam and getBusinessParam read them later. showOperate and showAttachOperate write the
 * "showAttachUpload" page-cache flag, and updateInvoiceGrid reads it, so they must run before a
 * grid render for the attach icon to be hidden.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.datagrid.Column;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Every member except the plugin accessors is static. Form plugins and page ids are passed in as
 * arguments, so instances hold no state the static methods use.
 */
public class FpzsMainService {

    private static Log logger = LogFactory.getLog(FpzsMainService.class);
    /**
     * Only reached through the constructor and the getter and setter. The static methods take
     * their own plugin argument instead.
     */
    private AbstractFormPlugin plugin;

    /**
     * Key prefixes for the shared cache. The page id is appended, and both setters keep entries
     * for 3600 seconds.
     */
    private static String CACHE_INVOICE_DATA = "fpzsinvoicecache";
    private static String CACHE_ATTACH_DATA = "fpzsattachcache";
    /**
     * Filled on the first getImageKey call and reused after that. An empty map is stored too, so a
     * missing property is not looked up again.
     */
    private static Map<String, ValueMapItem> imgMap = null;
    /**
     * Page-cache key whose value is the JSON written by both cacheCustomParam overloads and read
     * by getCustomParam and getBusinessParam.
     */
    public static final String CAHCE_CUSTOM_PARAM = "fpzs_param_cache";

    /**
     * Read as a DecimalFormat pattern, it gives grouped thousands and exactly two decimals, so
     * 1234.5 renders as "1,234.50".
     */
    private static final String format = "###,##0.00";

    /**
     * Used by cacheCustomParam as the source system when the show parameters carry none.
     */
    public static final String FPZS_SOURCESYS = "发票助手";
    public static final String MOBILE_SOURCESYS = "移动端采集";

    public FpzsMainService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 缓存发票数据
     *
     * @param pageId
     * @param customParam
     * @param invoiceArray
     */
    public static Pair<JSONObject, Boolean> cacheInvoiceList(String pageId, Map<String, Object> customParam, JSONArray invoiceArray, JSONArray attachArray) {
        // Becomes true only when a verified invoice's serialNo is already a key in the page cache.
        boolean repeatFlag = false;
        // With nothing to add, the cache is neither read nor locked. The caller gets a null JSON
        // and false.
        if (CollectionUtils.isEmpty(invoiceArray) && CollectionUtils.isEmpty(attachArray)) {
            return Pair.of(null, repeatFlag);
        }
        // The lock is per page, so two uploads for the same page cannot interleave the
        // read-merge-write of its cache entry. Try-with-resources releases the lock handle on
        // every exit.
        try (final DLock lockb = DLock.create("showSelectInvoice" + pageId, "刷新卡片锁")) {
            final int sleepTime = 30;
            // Allows up to 30 attempts of 500 ms each, about 15 seconds in all. If no attempt gets
            // the lock, the loop ends and the method returns (null, false) without caching
            // anything.
            for (int i = 0; i < sleepTime; i++) {
                if (lockb.tryLock(500)) {
                    try {
                        List<Long> invoiceIds = new ArrayList<>(8);
                        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
                        List<Map<String, Object>> showInvoiceArray = new ArrayList<>(16);
                        Map<String, Long> invoiceSeqMap = new HashMap<>(16);
                        // One timestamp is shared by the whole batch, so generated sequences
                        // differ only by index and keep the input order.
                        String uploadIndex = String.valueOf(System.currentTimeMillis());
                        // Each input is sorted into one of three groups. A non-empty unCheckId
                        // wins over mainId. An invoice with neither is treated as unsaved and
                        // shown as it is, with error markup added.
                        for (int index = 0; invoiceArray != null && index < invoiceArray.size(); index++) {
                            JSONObject invoice = invoiceArray.getJSONObject(index);
                            String mainId = invoice.getString("mainId");
                            String unCheckId = invoice.getString("unCheckId");
                            if (StringUtils.isNotEmpty(unCheckId)) {
                                // A non-numeric id throws NumberFormatException here. The finally
                                // block still releases the lock.
                                uncheckInvoiceIds.add(Long.parseLong(unCheckId));
                            } else if (StringUtils.isNotEmpty(mainId)) {
                                invoiceIds.add(Long.parseLong(mainId));
                            } else {
                                dealUnSaveInvoice(invoice);
                                showInvoiceArray.add(invoice);
                            }
                            Long uploadSeq = invoice.getLong("uploadSeq");
                            // The sequence key is serialNo, or mainId when serialNo is empty. For
                            // unsaved invoices, dealUnSaveInvoice has already generated a
                            // serialNo, so that value is used.
                            String seqMapKey = invoice.getString("serialNo");
                            if (StringUtils.isEmpty(seqMapKey)) {
                                seqMapKey = mainId;
                            }
                            // An explicit uploadSeq is kept. Otherwise one is derived from the
                            // batch timestamp and the array index, so the third input of a batch
                            // gets index 2.
                            if (uploadSeq == null) {
                                invoiceSeqMap.put(seqMapKey, RecognitionCheckService.getInvoiceSeq(uploadIndex, 0, index));
                            } else {
                                invoiceSeqMap.put(seqMapKey, uploadSeq);
                            }
                        }
                        JSONObject cacheJson = getInvoiceDataCache(pageId);

                        logger.info("已经存在的数据:{}-{}", cacheJson.size(), cacheJson);
                        // A cached invoice's stored uploadSeq overwrites any new sequence under
                        // the same serial key. A re-uploaded invoice therefore keeps its earlier
                        // position.
                        if (!cacheJson.isEmpty()) {
                            for (Map.Entry<String, Object> obj : cacheJson.entrySet()) {
                                // 本地缓存中增加排序
                                Map<String, Object> invoice = (Map<String, Object>) obj.getValue();
                                Object uploadSeq = invoice.get("uploadSeq");
                                if (uploadSeq != null) {
                                    invoiceSeqMap.put(obj.getKey(), BigDecimalUtil.transDecimal(uploadSeq).longValue());
                                }
                            }
                        }
                        if (!CollectionUtils.isEmpty(invoiceIds) || !CollectionUtils.isEmpty(uncheckInvoiceIds)) {
                            // Reloads the saved and unchecked invoices by id and returns full
                            // invoice JSON. The final true argument is passed through unchanged.
                            JSONArray list = VerifyUtil.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds, true);
                            for (int i2 = 0; i2 < list.size(); i2++) {
                                JSONObject invoice = list.getJSONObject(i2);
                                String serialNo = invoice.getString("serialNo");
                                // A duplicate is removed from the cached set so the freshly
                                // verified copy replaces it. Without this, the loop further down
                                // would add it a second time.
                                if (null != cacheJson.get(serialNo)) {// 重复元素
                                    repeatFlag = true;
                                    cacheJson.remove(serialNo);
                                }
                                // The lookup tries serialNo first and falls back to mainId,
                                // because input without a serialNo was keyed by its mainId above.
                                Long seq = invoiceSeqMap.get(serialNo);
                                if (seq == null) {
                                    seq = invoiceSeqMap.get(invoice.getString("mainId"));
                                }
                                // The cached row no longer carries mainId. Only the uploadSeq and
                                // serialNo stay for later merges.
                                invoice.remove("mainId");
                                invoice.put("uploadSeq", seq);
                                showInvoiceArray.add(invoice);
                            }
                        }
                        // Cached invoices not replaced above are carried over, so each call adds
                        // to the page's list rather than replacing it.
                        if (!cacheJson.isEmpty()) {
                            for (Map.Entry<String, Object> obj : cacheJson.entrySet()) {
                                showInvoiceArray.add((Map<String, Object>) obj.getValue());
                            }
                        }
                        // 按上传序号排序
                        Collections.sort(showInvoiceArray, (o1, o2) -> {
                            Long uploadSeq1 = BigDecimalUtil.transDecimal(o1.get("uploadSeq")).longValue();
                            Long uploadSeq2 = BigDecimalUtil.transDecimal(o2.get("uploadSeq")).longValue();
                            return uploadSeq1.compareTo(uploadSeq2);
                        });
                        // The ordered JSONObject keeps the sorted order when iterated and when
                        // serialized to the cache.
                        JSONObject dataJson = new JSONObject(true);
                        for (Map<String, Object> invoice : showInvoiceArray) {
                            // A missing serialNo becomes the key "null". Rows sharing a serialNo
                            // collapse into one entry that holds the last value and keeps the
                            // first position.
                            String serialNo = String.valueOf(invoice.get("serialNo"));
                            // Runs one attachment query per invoice, so the cost grows with the
                            // number of rows.
                            List<Map<String, Object>> attachList = queryAttachBySerialNo(serialNo);
                            invoice.put("attachList", attachList);
                            dataJson.put(serialNo, invoice);
                        }
                        logger.info("排序后的发票数据结构:{}-{}", dataJson.size(), dataJson);
                        // Runs sequence verification on the final ordered set before it is stored.
                        VerifyService.verifySequenceNo(customParam, dataJson);
                        // Overwrites the page's whole cache entry and restarts its one-hour
                        // lifetime.
                        setInvoiceDataCache(pageId, SerializationUtils.toJsonString(dataJson));
                        // Attachments are merged while the same page lock is still held.
                        if (!CollectionUtils.isEmpty(attachArray)) {
                            cacheAttach(pageId, attachArray);
                        }
                        return Pair.of(dataJson, repeatFlag);
                    } finally {
                        // The unlock sits in finally, so an exception thrown during verification
                        // or caching still frees the page.
                        lockb.unlock();
                    }
                }
            }
        }
        // Reached only when all lock attempts failed.
        return Pair.of(null, repeatFlag);
    }

    /**
     * 查询所有附件
     */
    public static List<Map<String, Object>> queryAttachBySerialNo(String serialNo) {
        // An empty serialNo gives null, and the caller stores that null as the row's attachList.
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        // Uses two steps: relation rows of type "3" link the serialNo to attachment ids, then
        // those ids load full rim_attach objects. With no relations, an empty id array is loaded.
        QFilter qFilters = new QFilter("relation_id", "=", serialNo);
        qFilters.and(new QFilter("relation_type", "=", "3"));
        DynamicObjectCollection attach = QueryServiceHelper.query("rim_attach_relation", "relation_id,attach_id", new QFilter[]{qFilters});
        List<Long> attIdList = Lists.newArrayList();
        attach.stream().forEach(c -> {
            Long attId = c.getLong("attach_id");
            attIdList.add(attId);
        });
        MainEntityType attachEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
        DynamicObject[] attachList = BusinessDataServiceHelper.load(attIdList.toArray(), attachEntityType);
        List<Map<String, Object>> result = DynamicObjectUtil.dynamicObjects2ListMap(attachList, true);
        logger.info("发票serialNo:{}, 附件：{}", serialNo, result);
        return result;
    }


    /**
     * 处理未保存发票
     *
     * @param invoiceJson
     */
    private static void dealUnSaveInvoice(JSONObject invoiceJson) {
        // Setting errorLevel "0" makes isFilter true, so the row lands in the error grid. The
        // message text is what updateInvoiceGrid checks when it hides the attach icon.
        invoiceJson.put("errorLevel", "0");
        invoiceJson.put("validateMessage_html",
                "<div class=\"content\" id=\"tipTxt0\"><div class=\"subTitle\"><img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />错误提示（禁止导入）：</div><div style=\"margin-left: 20px; margin-bottom: 6px;\"><p style=\"margin-left: 3px;\"><span>发票必要字段缺失，请编辑补全</span></p></div></div>");
        // Builds the comma-separated code list that getImageKey turns into icons. A VAT type with
        // aws type X yields "ty_X,ch_3,", and split(",") drops the trailing empty part.
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceJson.getLong("invoiceType"));
        StringBuilder invoice_info = new StringBuilder();
        if (StringUtils.isNotEmpty(awsType)) {
            invoice_info.append("ty_").append(awsType).append(',');
        }
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceJson.getLong("invoiceType"))) {
            invoice_info.append("ch_3").append(',');
        }
        // A serialNo is generated only when absent. cacheInvoiceList reads it right after this
        // call as the row's sequence and cache key.
        if (StringUtils.isEmpty(invoiceJson.getString("serialNo"))) {
            invoiceJson.put("serialNo", UUID.randomUUIDZero());
        }
        invoiceJson.put("invoice_info", invoice_info);
        // Marks the row as existing only in the page cache, not in the database.
        invoiceJson.put("notInDB", "1");
    }

    /**
     * 刷新或展示发票信息
     *
     * @param invoiceArray
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoiceArray) {
        logger.info("发票编辑修改结果：" + invoiceArray);
        // One column list serves both grids. The rowkey column is prepended to each row
        // separately.
        List<Column> columnList = new ArrayList<>(8);
        columnList.add(new Column("提示", "status", "text-align:left;width:30px;", 0));
        columnList.add(new Column("销方名称", "salerName", "text-align:left;width:100px;overflow:hidden;", 1));
        columnList.add(new Column("发票号码", "invoiceNo", "text-align:left;width:100px;"));
        columnList.add(new Column("开票日期", "invoiceDate", "text-align:left;width:100px;"));
        columnList.add(new Column("税额", "totalTaxAmount", "text-align:left;width:70px;"));
        columnList.add(new Column("价税合计", "totalAmount", "text-align:left;width:70px;"));
        columnList.add(new Column("发票信息", "invoice_info", "text-align:left;width:230px;"));
        columnList.add(new Column("操作列", "operate", "text-align:left;width:70px;"));

        String contextPath = RequestContext.get().getClientFullContextPath();

        List<List<Column>> dataImportList = new ArrayList<>(16);
        List<List<Column>> dataErrorList = new ArrayList<>(16);
        // The 1-based row counter runs across both grids. Rows 1–4 get a bottomTip tooltip and row
        // 5 onward a topTip.
        int i = 0;
        if (!ObjectUtils.isEmpty(invoiceArray)) {
            for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
                i++;
                JSONObject obj = (JSONObject) entry.getValue();
                String invoiceType = obj.getString("invoiceType");
                // Cast rather than converted, so a non-String errorLevel throws
                // ClassCastException.
                String level = (String) obj.get("errorLevel");
                String validateMessage = obj.getString("validateMessage_html");
                List<Column> data = new ArrayList<>(8);
                // Each row starts with a rowkey cell carrying the serialNo, so client clicks can
                // be mapped back to an invoice.
                data.add(new Column("rowkey", "rowkey", null, obj.getString("serialNo")));
                for (Column column : columnList) {
                    // For invoice types "11" and "14" the date cell is always blank, whatever the
                    // data holds.
                    boolean typeFlag = ("11".equals(invoiceType) || "14".equals(invoiceType));
                    boolean fieldFlag = "invoiceDate".equals(column.getField());
                    if (typeFlag && fieldFlag) {
                        data.add(column.clone(""));
                        continue;
                    }
                    StringBuilder text = new StringBuilder();
                    if ("operate".equals(column.getField())) {
                        String showAttachUpload = plugin.getPageCache().get("showAttachUpload");
                        // The attach icon appears unless the page cache flag is exactly "false" or
                        // the row carries the missing-fields message set by dealUnSaveInvoice.
                        if ((StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload)) && (StringUtils.isEmpty(validateMessage) || !validateMessage.contains("发票必要字段缺失"))) {
                            text.append("<span class=\"_2fitdDwA unukSyOk kdfont kdfont-fujian3 kd-hover-color click_class\" clickkey=\"addAttach\" title=\"上传附件\">&nbsp;</span>");
                        }
                        // Both icons use clickkey viewInvoice. Only the icon and title change with
                        // canEdit.
                        if (canEdit(obj)) {
                            text.append("<span class=\"_2fitdDwA unukSyOk kdfont kdfont-bianji kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"编辑\"></span>");
                        } else {
                            text.append("<span class=\"_2fitdDwA unukSyOk kdfont kdfont-yanjing kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"预览\"></span>");
                        }
                    } else if ("status".equals(column.getField())) {
                        String icons = null;
                        // Levels "0" and "1" show the fail icon and "2" the remind icon. Any other
                        // level leaves the status cell empty.
                        if ("0".equals(level) || "1".equals(level)) {
                            icons = "icons/pc/state/fail_28_28.png";
                        } else if ("2".equals(level)) {
                            icons = "icons/pc/state/remind_28_28.png";
                        }
                        if (icons != null) {
                            if (i > 4) {
                                text.append("<a class=\"outTipsText topTip\"><img class=\"tipIcon\" src=\"");
                            } else {
                                text.append("<a class=\"outTipsText bottomTip\"><img class=\"tipIcon\" src=\"");
                            }
                            text.append(contextPath);
                            // The tooltip wraps the row's validation HTML in a block that starts
                            // with display:none.
                            text.append(icons).append("\"/><div class=\"tipsText\" style=\"display:none;\">");
                            text.append(obj.getString("validateMessage_html"));
                            text.append("</div></a>&nbsp;");
                        } else {
                            text.append("");
                        }
                    } else if ("invoice_info".equals(column.getField())) {
                        // Turns the comma-separated codes into image tags.
                        text.append(getImageKey(contextPath, obj.getString(column.getField())));
                    } else {
                        Object value = obj.get(column.getField());
                        if (value == null) {
                            text.append("");
                        } else {
                            if ("totalTaxAmount".equals(column.getField()) || "totalAmount".equals(column.getField())) {
                                // The two amount fields are formatted, so 1234.5 shows as
                                // "1,234.50". Other values are HTML-encoded before insertion.
                                text.append(BigDecimalUtil.format(BigDecimalUtil.transDecimal(value), format));
                            } else {
                                text.append(DynamicObjectUtil.htmlEncode(value));
                            }
                        }
                    }
                    data.add(column.clone(text.toString()));
                }
                // Only errorLevel "0" goes to the error grid. Level "1" still shows the fail icon
                // but stays in the import grid.
                if (isFilter(obj)) {
                    dataErrorList.add(data);
                } else {
                    dataImportList.add(data);
                }
            }

        }

        String pageId = plugin.getView().getPageId();
        // Both controls receive the same payload shape. The tableId suffix tells the grids apart,
        // and the timestamp makes every payload differ from the one before, even with the same
        // rows.
        CustomControl control = (CustomControl) plugin.getControl("customcontrol_import");
        JSONObject map = new JSONObject();
        map.put("clomuns", columnList);
        map.put("data", dataImportList);
        map.put("tableId", pageId + "import");
        map.put("operate", "loadData");
        map.put("time", System.currentTimeMillis());
        control.setData(map);

        CustomControl control2 = (CustomControl) plugin.getControl("customcontrol_error");
        map = new JSONObject();
        map.put("clomuns", columnList);
        map.put("data", dataErrorList);
        map.put("tableId", pageId + "error");
        map.put("operate", "loadData");
        map.put("time", System.currentTimeMillis());
        control2.setData(map);
    }

    private static String getImageKey(String contextPath, String invoiceInfo) {
        if (invoiceInfo == null) {
            return "";
        }
        if (null == imgMap) {
            imgMap = getImgMap();
        }
        // Each code is looked up in the invoice_info combo items. The image key loses its first
        // character before the context path is prepended, so "/a.png" becomes contextPath +
        // "a.png". The item name becomes the title.
        String[] items = invoiceInfo.split(",");
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // With no combo items, every code is skipped and the result is an empty string.
            if(!MapUtils.isEmpty(imgMap)){
               ValueMapItem img = imgMap.get(item);
               if (img != null && StringUtils.isNotEmpty(img.getImageKey())) {
                   sb.append("<img src=\"").append(contextPath).append(img.getImageKey().substring(1));
                   sb.append("\" title=\"").append(img.getName()).append("\"/>&nbsp;");
               }
           }
        }
        return sb.toString();
    }

    private static Map<String, ValueMapItem> getImgMap() {
        // Collects the combo items of the invoice_info property on rim_invoice, keyed by item
        // value, and returns at the first match. Without that property the result is an empty map.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");

        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        Map<String, ValueMapItem> map = new HashMap<>(mainPros.size());
        for (IDataEntityProperty property : mainPros) {
            if (property.getName().equals("invoice_info")) {
                // Throws ClassCastException if invoice_info is not a multi-select combo property.
                MulComboProp prop = (MulComboProp) property;
                List<ValueMapItem> items = prop.getComboItems();
                for (ValueMapItem item : items) {
                    map.put(item.getValue(), item);
                }
                return map;
            }
        }
        return new HashMap<>(1);
    }

    /**
     * A null row counts as filtered and goes to the error grid. Otherwise only errorLevel "0" is
     * filtered.
     */
    public static Boolean isFilter(JSONObject obj) {
        if (obj == null) {
            return Boolean.TRUE;
        }
        String level = (String) obj.get("errorLevel");
        return "0".equals(level);
    }

    /**
     * 判断单据是否可编辑
     *
     * @param invoiceJson
     * @return
     */
    public static Boolean canEdit(JSONObject invoiceJson) {
        // A non-empty expenseStatus other than "1" blocks editing. An empty status does not.
        String expenseStatus = invoiceJson.getString("expenseStatus");
        if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
            return Boolean.FALSE;
        }
        String invoiceType = invoiceJson.getString("invoiceType");
        String checkStatus = invoiceJson.getString("checkStatus");
        // invoiceType is read as an aws type code and mapped back to the numeric type. A type that
        // needs checking becomes read-only once checkStatus is "1".
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

        if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * 获取页面缓存
     *
     * @param pageId
     * @return
     */
    public static JSONObject getInvoiceDataCache(String pageId) {
        // Parsing into a LinkedHashMap keeps the sorted order written by cacheInvoiceList. A
        // missing or empty entry yields a new empty JSONObject.
        String cache = CacheHelper.get(CACHE_INVOICE_DATA + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            return new JSONObject((Map<String, Object>) JSONObject.parseObject(cache, LinkedHashMap.class));
        } else {
            return new JSONObject();
        }
    }

    public static void cacheCustomParam(AbstractFormPlugin plugin, String content) {
        // Stores the given string as it is, replacing whatever either overload stored before.
        plugin.getPageCache().put(CAHCE_CUSTOM_PARAM, content);
    }

    /**
     * 缓存页面自定义参数
     *
     * @param plugin
     * @return
     */
    public static JSONObject cacheCustomParam(AbstractFormPlugin plugin) {
        // There are two paths. With an eventCode, parameters come from a body in the shared cache.
        // Without one, they come straight from the form's show parameters. Both paths write the
        // result to the page cache and log the entry.
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String jsonStr = SerializationUtils.toJsonString(customParams);
        logger.info("cacheCustomParam:" + jsonStr);
        JSONObject jsonObj = JSON.parseObject(jsonStr);
        // 校验eventCode
        String eventCode = jsonObj.getString("eventCode");
        RequestContext requestContext = RequestContext.get();
        if (StringUtils.isNotEmpty(eventCode)) {
            JSONObject json = new JSONObject();
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            // An unknown or expired code shows an error notification and returns an empty JSON
            // without writing the page cache.
            if (body == null) {
                plugin.getView().showErrorNotification("eventCode已失效");
                return json;
            }
            JSONObject bodyJson = JSON.parseObject(body);
            String resource = bodyJson.getString("resource");
            json.put("resource", resource);
            String sourceSys = bodyJson.getString("sourceSys");

            // Source system falls back from sourceSys to resource, then to the same literal as
            // FPZS_SOURCESYS.
            if (StringUtils.isEmpty(sourceSys)) {
                sourceSys = resource;
            }
            if (StringUtils.isEmpty(sourceSys)) {
                sourceSys = "发票助手";
            }
            json.put("sourceSys", sourceSys);
            json.put("billType", bodyJson.getString("billType"));
            json.put("billNo", bodyJson.getString("billNo"));
            json.put("billId", bodyJson.getString("billId"));
            String pushType = bodyJson.getString("pushType");
            // pushType defaults to "socket". entityId and viewPage are always blank on this path.
            if (StringUtils.isEmpty(pushType)) {
                pushType = "socket";
            }
            json.put("pushType", pushType);
            json.put("linkKey", bodyJson.getString("linkKey"));
            json.put("entityId", "");
            json.put("viewPage", "");
            json.put("billTaxNo", bodyJson.getString("billTaxNo"));
            json.put("rim_user", bodyJson.getString("rim_user"));
            //发票归属人 openid
            json.put("openId", bodyJson.getString("openId"));

            //默认orgId为业务单据的组织，如果未传，则使用登录的组织
            // 业务单据组织获该组织配置的税号
            Long orgId = BigDecimalUtil.transDecimal(bodyJson.get("orgId")).longValue();
            // When the passed orgId converts to less than 1, the login organisation is used, and
            // its configured tax number becomes taxNo.
            if (orgId < 1) {
                orgId = RequestContext.get().getOrgId();
            }
            json.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
            json.put("orgId", orgId);
            // 购方信息
            JSONArray companyInfo = bodyJson.getJSONArray("companyInfo");
            json.put("companyInfo", companyInfo);
            // buyer_tax_no and buyer_name are parallel lists in companyInfo order. Two companies
            // give two-element lists where index 0 in both is the first company.
            if (companyInfo != null) {
                List<String> taxList = new ArrayList<>(companyInfo.size());
                List<String> nameList = new ArrayList<>(companyInfo.size());
                for (int i = 0; i < companyInfo.size(); i++) {
                    JSONObject info = companyInfo.getJSONObject(i);
                    taxList.add(info.getString("taxNo"));
                    nameList.add(info.getString("name"));
                }
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }
            logger.info("cacheCustomParam:" + json);
            // 记录外部系统接入日志
            InvoiceLog.insertExpenseLog("外部系统接入发票助手", json.getString("billId"), json.getString("billNo"), json.toJSONString());
            // Written to the page cache only after the log entry, so a failure while logging
            // leaves the cache unchanged.
            plugin.getPageCache().put(CAHCE_CUSTOM_PARAM, json.toJSONString());
            return json;
        }
        JSONObject json = new JSONObject();
        json.put("billType", jsonObj.getString("billType"));
        json.put("billNo", jsonObj.getString("billNo"));
        json.put("billId", jsonObj.getString("billId"));
        json.put("entityId", jsonObj.getString("entityId"));
        json.put("viewPage", jsonObj.getString("viewPage"));
        json.put("resource", jsonObj.getString("resource"));
        // delete is copied only when it is exactly "2". Any other value is dropped.
        String userDelete = jsonObj.getString("delete");
        if ("2".equals(userDelete)) {
            json.put("delete", "2");
        }
        // 未传来源系统时默认为发票助手
        String sourceSys = jsonObj.getString("sourceSys");
        if (StringUtils.isEmpty(sourceSys)) {
            json.put("sourceSys", FPZS_SOURCESYS);
        } else {
            json.put("sourceSys", jsonObj.getString("sourceSys"));
        }
        //默认orgId为业务单据的组织，如果未传，则使用登录的组织
        // 业务单据组织获该组织配置的税号
        Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
        if (orgId < 1) {
            orgId = RequestContext.get().getOrgId();
        }
        json.put("orgId", orgId);
        //从首页进入代表当前操作人
        json.put("rim_user", 0);
        json.put("openId", MD5.md5Hex(requestContext.getTenantId() + requestContext.getUserId()));
        // 设置购方信息
        JSONArray companyInfo = jsonObj.getJSONArray("companyInfo");
        json.put("companyInfo", companyInfo);
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // When the organisation has no tax number, the first company with a non-empty taxNo
        // supplies it. A company with an empty taxNo is skipped and the next one is tried.
        if (companyInfo != null) {
            List<String> taxList = new ArrayList<>(companyInfo.size());
            List<String> nameList = new ArrayList<>(companyInfo.size());
            for (int i = 0; i < companyInfo.size(); i++) {
                JSONObject info = companyInfo.getJSONObject(i);
                if (StringUtils.isEmpty(taxNo)) {
                    taxNo = info.getString("taxNo");
                }
                taxList.add(info.getString("taxNo"));
                nameList.add(info.getString("name"));
            }
            json.put("buyer_tax_no", taxList);
            json.put("buyer_name", nameList);
        } else {
            // Without companyInfo, buyer fields come from the organisation's invoice config only
            // when isOperation is true. Otherwise they stay unset.
            boolean isOperation = jsonObj.getBooleanValue("isOperation");
            // 不使用购方信息，使用orgId的配置
            if (isOperation) {
                JSONObject invoiceCfg = InvoiceConfigUtils.getInvoiceConfig(orgId);
                if (invoiceCfg != null) {
                    json.put("buyer_tax_no", invoiceCfg.get("buyer_tax_no"));
                    json.put("buyer_name", invoiceCfg.get("buyer_name"));
                }
            }

        }
        json.put("taxNo", taxNo);

        String fpzsPageId = jsonObj.getString("fpzsPageId");
        // The generated id is deterministic. The same entityId, billId and user always give the
        // same indexPageId, and a missing value is joined as the text "null".
        if (StringUtils.isEmpty(fpzsPageId)) {
            // 未传fpzsPageId时按实体、单据和用户生成首页pageId
            String moblieCahce = MD5.md5Hex(jsonObj.getString("entityId") + jsonObj.getString("billId") + requestContext.getUserId());
            json.put("indexPageId", moblieCahce);
        } else {
            // 使用传入的fpzsPageId
            json.put("indexPageId", fpzsPageId);
            json.put("fpzsPageId", fpzsPageId);
        }
        logger.info("cacheCustomParam:" + json);
        logger.info("移动端首页pageId：{}", plugin.getView().getPageId());
        // 记录进入发票助手日志
        InvoiceLog.insertExpenseLog("进入发票助手", json.getString("billId"), json.getString("billNo"), json.toJSONString());

        plugin.getPageCache().put(CAHCE_CUSTOM_PARAM, json.toJSONString());
        return json;
    }


    /**
     * 获取页面自定义参数
     *
     * @param plugin
     * @return
     */

    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        return getCustomParam(plugin.getView().getPageId());
    }

    /**
     * Reads another page's cache by id, so it works without that page's plugin. Returns the parsed
     * JSON, or an empty map when nothing was cached.
     */
    public static Map<String, Object> getCustomParam(String pageId) {
        IPageCache pageCache = new PageCache(pageId);
        String cache = pageCache.get(CAHCE_CUSTOM_PARAM);
        if (StringUtils.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        } else {
            return new HashMap<>(16);
        }
    }

    /**
     * Maps the cached page parameters into the snake_case keys used for collection. Only
     * collect_type is set when the page has no cached parameters.
     */
    public static JSONObject getBusinessParam(String pageId, String collectType) {
        JSONObject businessParam = new JSONObject();
        logger.info("移动端首页pageId2：" + pageId);
        PageCache cache = new PageCache(pageId);
        String jsonStr = new PageCache(pageId).get(FpzsMainService.CAHCE_CUSTOM_PARAM);
        String tabSelect = cache.get("tabSelect");
        logger.info("发票助手业务参数：" + jsonStr);
        businessParam.put("collect_type", collectType);
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSON.parseObject(jsonStr);
            String sourceSys = paramObj.getString("sourceSys");
            businessParam.put("org_id", paramObj.get("orgId"));
            businessParam.put("tax_no", paramObj.get("taxNo"));

            // rim_user defaults to 0 when absent, which matches what the home-page path of
            // cacheCustomParam stores.
            Object rim_user = paramObj.get("rim_user");
            if (rim_user != null) {
                businessParam.put("rim_user", rim_user);
            } else {
                businessParam.put("rim_user", 0);
            }
            String userDelete = paramObj.getString("delete");
            if ("2".equals(userDelete)) {
                businessParam.put("delete", "2");
            }
            // resource prefers the cached sourceSys and uses the cached resource only when
            // sourceSys is empty.
            if (!StringUtils.isEmpty(sourceSys)) {
                businessParam.put("resource", sourceSys);
            } else {
                businessParam.put("resource", paramObj.getString("resource"));
            }
            // The selected tab is read from the same page cache. Only "tab_oversea" adds recogType
            // "2".
            if ("tab_oversea".equals(tabSelect)) {
                //境外进口发票
                businessParam.put("recogType", "2");
            }
        }
        return businessParam;
    }

    /**
     * 根据费用类型展示展示操作
     *
     * @param: formPlugin 插件
     * @return: 展示的操作数量
     */
    public static int showOperate(AbstractFormPlugin formPlugin, String billType) {

        // 根据费用类型控制操作入口
        Map<String, Object> map = null;
        // Without a bill type or a matching expense type, the map stays empty and every operation
        // falls to show type "2", the permission check.
        if (!StringUtils.isEmpty(billType)) {
            QFilter qFilter = new QFilter("number", "=", billType);
            DynamicObject typeObject = QueryServiceHelper.queryOne("rim_expense_type",
                    "operate_upload,operate_scanner,operate_enter,operate_san_gun,operate_qrcode,operate_qrcode_type,operate_company_invoice,operate_person_invoice,operate_excel_import",
                    new QFilter[]{qFilter});
            if (typeObject != null) {
                map = DynamicObjectUtil.dynamicObject2Map(typeObject);
            }
        }
        if (map == null) {
            map = new HashMap<>(8);
        }
        RequestContext request = RequestContext.get();
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();
        ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
        int count = 0;
        // Show type "0" hides an operation, "1" shows it, and "2" shows it only when
        // checkPermission for the view's entity returns a positive value. Hidden attach upload
        // also sets the page flag that updateInvoiceGrid reads.
        for (String name : FpzsConstant.default_opeate) {
            String showType = getShowType(map, name);
            if ("0".equals(showType)) {
                if ("operate_attach_upload".equals(name)) {
                    formPlugin.getPageCache().put("showAttachUpload", "false");
                }
                continue;
            }
            if ("2".equals(showType)) {
                String permItem = (String) FpzsConstant.createPermMap().get(name);
                int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim",
                        view.getEntityId(), permItem);
                if (checkPerm <= 0) {
                    if ("operate_attach_upload".equals(name)) {
                        formPlugin.getPageCache().put("showAttachUpload", "false");
                    }
                    continue;
                }
            }
            // Only the upload operation sets up the upload control. Excel import is enabled only
            // for "1", and the template download is hidden only for "0". The default "2" leaves
            // Excel disabled with the download still visible.
            if ("operate_upload".equals(name)) {
                CustomControl uploadControl = (CustomControl) formPlugin.getControl("custom_upload");
                String title = FpzsConstant.getOperateTip("从电脑本地选择发票（增值税电子/纸质发票、火车汽车飞机票、定额发票等）上传，支持文件格式PDF、OFD、图片、EXCEL", "operate_upload");
                String excelImportType = getShowType(map, "operate_excel_import");
                ScannerService.initUpload(uploadControl, "1".equals(excelImportType), title);
                // 不支持Excel导入时隐藏模板下载
                if ("0".equals(excelImportType)) {
                    formPlugin.getView().setVisible(Boolean.FALSE, "excel_download");
                }
            }
            count++;
            // Each shown operation adds one entry row and sets its icon and hover tips on the
            // client by row index. The returned count equals the number of rows added.
            int index = model.createNewEntryRow("operate_entry");
            String opreateName = FpzsConstant.getOperateName(name);
            model.setValue("operate_type", name, index);
            Map<String, Object> pmap = new HashMap<>(2);
            Map<String, String> iconMap = FpzsConstant.createIconMap();
            Map<String, Object> operateIconPropMap = new HashMap<>(2);
            operateIconPropMap.put("bgik", iconMap.get(name));
            String tip = FpzsConstant.getOperateTips(name);
            Map<String, Object> operateHoverPropMap = new HashMap<>(4);
            Map<String, Object> tips = new HashMap<>(2);
            tips.put("type", "text");
            tips.put("content", new LocaleString(tip));
            operateHoverPropMap.put("tips", tips);
            operateHoverPropMap.put("text", opreateName);
            pmap.put("operate_icon", operateIconPropMap);
            pmap.put("operate_type_name", operateHoverPropMap);
            client.invokeControlMethod("operate_entry", "setCustomProperties", new Object[]{index, pmap});
        }
        return count;
    }

    public static Boolean showOperate(AbstractFormPlugin formPlugin, String billType, String
            operateType) {
        // A missing bill type or operation type means shown. If no expense type row is found, the
        // operation defaults to the permission check.
        if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(operateType)) {
            return Boolean.TRUE;
        }
        String showType = "2";
        Boolean showFlag = Boolean.TRUE;
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(billType)) {
            QFilter qFilter = new QFilter("number", "=", billType);
            DynamicObject typeObject = QueryServiceHelper.queryOne("rim_expense_type", operateType, new QFilter[]{qFilter});
            if (typeObject != null) {
                showType = typeObject.getString(operateType);
            }
        }

        // A stored value that is empty or not "0", "1" or "2" leaves the flag true without
        // checking permission. The permission check uses the fixed entity rim_fpzs_main, not the
        // view's entity.
        if ("0".equals(showType)) {
            showFlag = Boolean.FALSE;
        } else if ("1".equals(showType)) {
            showFlag = Boolean.TRUE;
        } else if ("2".equals(showType)) {
            RequestContext request = RequestContext.get();
            String permItem = (String) FpzsConstant.createPermMap().get(operateType);
            int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim",
                    "rim_fpzs_main", permItem);
            if (checkPerm <= 0) {
                showFlag = Boolean.FALSE;
            }
        }
        return showFlag;

    }

    // 附属附件展示上传入口
    public static int showAttachOperate(AbstractFormPlugin formPlugin, String billType) {

        // 根据费用类型控制操作入口
        Map<String, Object> map = null;
        int count = 0;
        if (!StringUtils.isEmpty(billType)) {
            QFilter qFilter = new QFilter("number", "=", billType);
            DynamicObject typeObject = QueryServiceHelper.queryOne("rim_expense_type",
                    "operate_attach_upload,operate_attach_scanner,operate_attach_qrcode,operate_att_qrcode_type",
                    new QFilter[]{qFilter});
            if (typeObject != null) {
                map = DynamicObjectUtil.dynamicObject2Map(typeObject);
            }
        }
        // Attach upload is forced to "1" when no row exists or its value is empty, so it is shown
        // without a permission check unless it is configured as "0" or "2".
        if (map == null) {
            map = new HashMap<>(8);
            map.put("operate_attach_upload", "1");
        } else {
            if (StringUtils.isEmpty((String) map.get("operate_attach_upload"))) {
                map.put("operate_attach_upload", "1");
            }
        }
        RequestContext request = RequestContext.get();
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();
        ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
        // Uses the same show and permission rules as showOperate, but on the attach operation
        // list. Rows go into operate_entry1 with tips placed to the right.
        for (String name : FpzsConstant.attach_opeate) {
            String showType = getShowType(map, name);
            if ("0".equals(showType)) {
                if ("operate_attach_upload".equals(name)) {
                    formPlugin.getPageCache().put("showAttachUpload", "false");
                }
                continue;
            }
            if ("2".equals(showType)) {
                String permItem = (String) FpzsConstant.createPermMap().get(name);
                int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim",
                        view.getEntityId(), permItem);
                if (checkPerm <= 0) {
                    if ("operate_attach_upload".equals(name)) {
                        formPlugin.getPageCache().put("showAttachUpload", "false");
                    }
                    continue;
                }
            }
            count++;
            int index = model.createNewEntryRow("operate_entry1");
            String opreateName = FpzsConstant.getOperateName(name);
            model.setValue("operate_type1", name, index);
            Map<String, Object> pmap = new HashMap<>(2);
            Map<String, String> iconMap = FpzsConstant.createIconMap();
            Map<String, Object> operateIconPropMap = new HashMap<>(2);
            operateIconPropMap.put("bgik", iconMap.get(name));
            String tip = FpzsConstant.getOperateTips(name);
            Map<String, Object> operateHoverPropMap = new HashMap<>(4);
            Map<String, Object> tips = new HashMap<>(2);
            tips.put("type", "text");
            tips.put("place", "right");
            tips.put("content", new LocaleString(tip));
            operateHoverPropMap.put("tips", tips);
            operateHoverPropMap.put("text", opreateName);
            pmap.put("operate_icon1", operateIconPropMap);
            pmap.put("operate_type_name1", operateHoverPropMap);
            client.invokeControlMethod("operate_entry1", "setCustomProperties", new Object[]{index, pmap});
        }
        return count;
    }

    /**
     * A null map or an empty value both mean "2", which makes the callers check permission.
     */
    private static String getShowType(Map<String, Object> typeObject, String type) {
        if (typeObject == null) {
            return "2";
        }

        String show = (String) typeObject.get(type);
        if (StringUtils.isEmpty(show)) {
            return "2";
        }
        return show;
    }

    public static void setInvoiceDataCache(String pageId, String data) {
        // 缓存1小时
        CacheHelper.put(CACHE_INVOICE_DATA + pageId, data, 3600);
    }

    public static void setAttachDataCache(String pageId, String data) {
        // 缓存1小时
        CacheHelper.put(CACHE_ATTACH_DATA + pageId, data, 3600);
    }

    /**
     * Returns an empty array when nothing is cached, so callers can append to it without a null
     * check.
     */
    public static JSONArray getAttachDataCache(String pageId) {
        String cache = CacheHelper.get(CACHE_ATTACH_DATA + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            return JSONArray.parseArray(cache);
        } else {
            return new JSONArray();
        }
    }

    public static void removeAttachDataCache(String pageId) {
        CacheHelper.remove(CACHE_ATTACH_DATA + pageId);
    }

    /**
     * This is a read-merge-write of the attachment cache, so callers hold a page-keyed DLock
     * around it. Incoming attachments whose id is already cached are skipped. Cached ids [1,2]
     * plus incoming [2,3] store [1,2,3].
     */
    private static void cacheAttach(String pageId, JSONArray attachArray) {
        JSONArray result = new JSONArray();
        JSONArray attachDataCache = getAttachDataCache(pageId);
        List<Long> existIds = Lists.newArrayList();
        // Only cached ids are checked. With an empty cache, the incoming array is stored as it is,
        // and repeats within one batch are not merged.
        if (!attachDataCache.isEmpty()) {
            for (int k = 0; k < attachDataCache.size(); k++) {
                JSONObject attachCacheInfo = attachDataCache.getJSONObject(k);
                Long attachCacheId = attachCacheInfo.getLong("id");
                if (!existIds.contains(attachCacheId)) {
                    existIds.add(attachCacheId);
                }
            }
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject attachInfo = attachArray.getJSONObject(i);
                Long attachId = attachInfo.getLong("id");
                if (!existIds.contains(attachId)) {
                    result.add(attachInfo);
                }
            }
            attachDataCache.addAll(result);
            setAttachDataCache(pageId, attachDataCache.toJSONString());
        } else {
            setAttachDataCache(pageId, SerializationUtils.toJsonString(attachArray));
        }

    }

    /**
     * Tries the lock up to 30 times at 500 ms each. If it never succeeds, the method returns
     * without caching or logging.
     */
    public static void cacheAttachList(String pageId, String attachArrayStr) {
        try (final DLock lockb = DLock.create("cacheAttach" + pageId, "刷新卡片锁")) {
            final int sleepTime = 30;
            for (int i = 0; i < sleepTime; i++) {
                if (lockb.tryLock(500)) {
                    try {
                        cacheAttach(pageId, JSON.parseArray(attachArrayStr));
                        logger.info("发票助手缓存附件信息:{}", attachArrayStr);
                        return;
                    } finally {
                        lockb.unlock();
                    }
                }
            }
        }
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

}

/*
 * Runs a page where uploaded or scanned images are recognised, grouped under document covers and
 * signed for. Each recognised record is merged into a per-page data cache keyed by serial number
 * and gets a fileIndex from afterScanner or afterReorder. updateExpenseInvoiceGrid then redraws
 * the tree grid in fileIndex order, nesting items under the latest cover. Numbering state lives in
 * the page-cache keys serial_no_index, collect_expense_max_seq_cache, fileIndex and
 * collect_expenseNum, so every rescan, type switch or delete trims them and renumbers a row range.
 * Signing builds one ExpenseDTO per selected cover, validates it, saves passing groups and removes
 * their rows.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectTask;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections4.MapUtils;

/**
 * 按单据采集
 */
public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);
    /**
     * Guide panel shown while the grid is empty; initView makes it visible, and refreshInvoiceGrid
     * and updateExpenseInvoiceGrid hide it again as soon as a redraw runs.
     */
    private static final String initFlex = "flex_init";
    private static final String toolBarLeft = "function_toolbar_left";
    /**
     * 发票树结构
     */
    private static final String treeEntryEntity = "treeEntryEntity";
    /**
     * 发票编辑页面
     */
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    /**
     * Form ids of the cover and attachment edit dialogs. showExpenseEdit and showAttachEdit also
     * pass these same strings as close-callback action ids, and closedCallBack compares against
     * them as literals, so a rename has to change all three places together.
     */
    private static final String expenseEditPage = "rim_expense_edit";
    private static final String attachEditPage = "rim_fpzs_attach_edit";
    
    /**
     * Key of the custom scanner control. afterCreateNewData binds it to this page id and
     * afterDoOperation starts scans through it; scan progress and results then come back to this
     * plugin as customEvent calls.
     */
    private static final String customScanner = "custom_scanner";
    /**
     * Page state is not held in fields: it lives in the page cache and in the
     * InvoiceCollectPluginService caches keyed by page id, so every event handler re-reads what it
     * needs on each call.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseService expenseService = new ExpenseService();
    // 费用关系相关服务
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();
    private InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
    private AttachSaveService attachSaveService = new AttachSaveService();

    /**
     * 当前最大流水号缓存键
     */
    private static final String CACHE_EXPENSE_MAX_SEQ_DATA = "collect_expense_max_seq_cache";
    /**
     * 校验错误级别对应的颜色
     */
    private static final HashMap<String, String> errorLevelColer = new HashMap<>(3);
    /**
     * Page-cache keys for the cover, invoice and attachment row counts. updateExpenseInvoiceGrid
     * rewrites them on every redraw, showUploadCount reports them once an upload finishes, and
     * deleteUploadCountCache clears them before a new upload or scan starts.
     */
    private static final String UPLOAD_INVOICE_COUNT = "upload_invoice_count";
    private static final String UPLOAD_COVER_COUNT = "upload_cover_count";
    private static final String UPLOAD_ATTACHMENT_COUNT = "upload_attachment_count";

    static {
        // Colours keyed by the errorLevel strings stored on cached records, most severe first.
        // Level 3, which the checks in this class write when nothing fails, has no entry here.
        errorLevelColer.put("0", "#ff5257");
        errorLevelColer.put("1", "#ff5f1f");
        errorLevelColer.put("2", "#40bd6e");
    }

    /**
     * Hooks the left toolbar for both uploads (beforeUpload and afterUpload) and button clicks
     * (itemClick), and the tree grid for row clicks. The grid is looked up by the literal key that
     * the treeEntryEntity constant also holds.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = getControl(toolBarLeft);
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);

        TreeEntryGrid grid = (TreeEntryGrid) getView().getControl("treeEntryEntity");
        grid.addRowClickListener(this);
    }

    /**
     * Runs when the page gets its first data: initView empties every cache before the scanner
     * control is bound to this page id, so the first scanner events meet clean numbering state.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化相关数据
        initView();
        CustomControl scannerControl = getControl(customScanner);
        ScannerService.init(scannerControl, getView().getPageId());
        RequestContext.get();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Returns the page to its empty state. The three per-page caches are written as empty JSON
        // objects rather than removed, so later getters always parse a map, and the numbering keys
        // are removed so that the next record placed restarts at fileIndex 1.
        getView().setVisible(Boolean.TRUE, initFlex);
        progressBarVisible(Boolean.FALSE, null);
        getModel().deleteEntryData("treeEntryEntity");
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
        getPageCache().remove("fileIndex");
        getPageCache().remove("serial_no_index");
        getPageCache().remove("collect_expenseNum");
        getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
        getView().setVisible(Boolean.FALSE, "flex_invoice_list");
    }


    /**
     * 刷新界面数据（扫描仪采集）
     *
     * @param invoice 发票内容
     */
    private void refreshInvoiceData(JSONObject invoice) {
        // Scanner-path merge. The record is routed by id into cacheInvoiceList, then the cached
        // entry under its serial number is patched with the scanner-only fields. Unlike
        // refreshInvoiceDate it writes no verify entry and stores tempFileIndex rather than
        // fileIndex, leaving both to sortExpenseInvoice once the whole scan has arrived.
        logger.info("扫描仪合规性校验发票之前：" + invoice);
        List<Long> invoiceIds = new ArrayList<>(8);
        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
        JSONArray showInvoiceArray = new JSONArray();
        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");
        // Exactly one list receives the record: unCheckId wins over mainId, and a record with
        // neither is passed as raw JSON to be shown as received. Long.valueOf and Long.parseLong
        // throw on a non-numeric id.
        if (StringUtils.isNotEmpty(unCheckId)) {
            uncheckInvoiceIds.add(Long.valueOf(unCheckId));
        } else if (StringUtils.isNotEmpty(mainId)) {
            invoiceIds.add(Long.parseLong(mainId));
        } else {
            showInvoiceArray.add(invoice);
        }
        // Only records that already carry a serial number are registered through
        // cacheInvoiceSeqRelation; scannerProcess generates a serial number before calling here,
        // so scanner records qualify.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), this.getCustomParam(), invoiceIds, uncheckInvoiceIds, showInvoiceArray, false, true);
        String serialNo = invoice.getString("serialNo");
        logger.info("扫描仪合规性校验发票之后流水号：[{}]", serialNo);
        // The data cache is read back after cacheInvoiceList instead of using its return value,
        // and the entry found under this serial number is the one patched and written back below.
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());

        JSONObject invoiceTemp = invoiceJson.getJSONObject(serialNo);
        // A non-success errcode rewrites the status tokens in invoice_info: ch_1 becomes ch_2, or
        // "ch_2," is appended when neither token is present. Example: "ch_1,or_0," becomes
        // "ch_2,or_0,", and "or_0," becomes "or_0,ch_2,".
        if (StringUtils.isNotEmpty(invoice.getString("errcode")) && !"0000".equals(invoice.getString("errcode"))) {
            String invoice_info = invoiceTemp.getString("invoice_info");
            if (invoice_info.indexOf("ch_1") != -1) {
                invoice_info = invoice_info.replace("ch_1", "ch_2");
            } else if (invoice_info.indexOf("ch_2") == -1) {
                invoice_info = invoice_info + "ch_2,";
            }
            invoiceTemp.put("invoice_info", invoice_info);
            invoiceTemp.put("delete", "2");
        }
        // tempFileIndex is the scan position that scannerProcess looked up by file name;
        // sortExpenseInvoice later sorts on it and replaces it with a real fileIndex.
        invoiceTemp.put("tempFileIndex", invoice.get("tempFileIndex"));
        invoiceTemp.put("delete", invoice.get("delete"));
        // For OTHER_INVOICE records with a barcode, the first barcode becomes expenseNum;
        // afterScanner later reads that same first barcode to make the record a cover and switch
        // the current document.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                invoiceTemp.put("barcode", invoice.get("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
                String expenseNum = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNum)) {
                    invoiceTemp.put("expenseNum", expenseNum);
                }
            }
        }

        invoiceTemp.put("fileName", invoice.get("fileName"));
        invoiceJson.put(serialNo, invoiceTemp);
        // The whole map is serialised and stored as one string, and every reader parses it again,
        // so changes made to invoiceTemp only persist through this write.
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

    }

    /**
     * 刷新界面中的发票数据，并生成发票、封面、附件的校验结果
     *
     * @param invoice 发票内容
     */
    private void refreshInvoiceDate(JSONObject invoice) {
        // Upload-path merge, also used for retry results. Besides patching the cached entry like
        // refreshInvoiceData, it copies fileIndex and imageType as given and builds the record's
        // three-view verify entry, so each record is ready to draw without a renumbering pass.
        logger.info("合规性校验发票之前：" + invoice);
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                // serial_no_index maps serial numbers, and for covers their expense numbers, to
                // the fileIndex already assigned. A cover whose barcode is found there belongs to
                // a document already placed, so it is dropped before anything is cached. Example:
                // with {"A1":1,"S9":2}, a new cover with barcode A1 returns at once.
                String cache = getPageCache().get("serial_no_index");
                //该单据编号已在缓存中则不再处理
                JSONObject invoiceSeqCache;
                if (StringUtils.isNotEmpty(cache)) {
                    invoiceSeqCache = JSON.parseObject(cache);
                } else {
                    invoiceSeqCache = new JSONObject();
                }
                String expenseNum = barcodeArray.get(0) + "";
                Integer index = invoiceSeqCache.getInteger(expenseNum);
                if (index != null) {
                    return;
                }
            }
        }

        List<Long> invoiceIds = new ArrayList<>(8);
        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
        JSONArray showInvoiceArray = new JSONArray();
        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");
        if (StringUtils.isNotEmpty(unCheckId)) {
            uncheckInvoiceIds.add(Long.valueOf(unCheckId));
        } else if (StringUtils.isNotEmpty(mainId)) {
            invoiceIds.add(Long.parseLong(mainId));
        } else {
            showInvoiceArray.add(invoice);
        }
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        // Here the map returned by cacheInvoiceList is used directly as the data cache, and it is
        // written back whole at the end of this method.
        JSONObject invoiceJson = InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), this.getCustomParam(), invoiceIds, uncheckInvoiceIds, showInvoiceArray, false, true);
        String serialNo = invoice.getString("serialNo");
        logger.info("合规性校验发票之后流水号：[{}]" + serialNo);
        JSONObject invoiceTemp = invoiceJson.getJSONObject(serialNo);
        if (StringUtils.isNotEmpty(invoice.getString("errcode")) && !"0000".equals(invoice.getString("errcode"))) {
            String invoice_info = invoiceTemp.getString("invoice_info");
            if (invoice_info.indexOf("ch_1") != -1) {
                invoice_info = invoice_info.replace("ch_1", "ch_2");
            } else if (invoice_info.indexOf("ch_2") == -1) {
                invoice_info = invoice_info + "ch_2,";
            }
            invoiceTemp.put("invoice_info", invoice_info);
            invoiceTemp.put("delete", "2");
        }
        // In process, recountFileIndex runs on each record just before this call, so the fileIndex
        // and imageType carried by the incoming record are copied onto the cached entry as they
        // are.
        invoiceTemp.put("fileIndex", invoice.get("fileIndex"));
        invoiceTemp.put("imageType", invoice.get("imageType"));
        invoiceTemp.put("delete", invoice.get("delete"));
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                invoiceTemp.put("barcode", invoice.get("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
                String expenseNum = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNum)) {
                    invoiceTemp.put("expenseNum", expenseNum);
                }
            }
        }

        invoiceTemp.put("fileName", invoice.get("fileName"));

        // Each verify entry holds three views of one record: "invoice" copies the recognised
        // checks, "cover" checks the expense number and "attachment" checks the file name. All
        // three are kept whatever the current type, because propertyChanged picks the view
        // matching a new image type when the user switches a row.
        JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
        JSONObject verify = new JSONObject();
        JSONObject invoiceVerify = new JSONObject(4);
        invoiceVerify.put("errorLevel", invoiceTemp.get("errorLevel"));
        invoiceVerify.put("validateMessage", invoiceTemp.get("validateMessage"));
        invoiceVerify.put("verifyResult", invoiceTemp.get("verifyResult"));
        invoiceVerify.put("validateMessage_html", invoiceTemp.get("validateMessage_html"));
        verify.put("invoice", invoiceVerify);

        JSONObject expenseVerify = new JSONObject(4);
        String expenseNum = invoiceTemp.getString("expenseNum");
        // A missing expense number builds a single level-0 result; it becomes the record's own
        // message only when the record is drawn as a cover, while other types keep their
        // recognised checks.
        if (StringUtils.isEmpty(expenseNum)) {
            List<VerifyResultDto> resultList = new ArrayList<VerifyResultDto>(2);
            VerifyResultDto dto = new VerifyResultDto();
            dto.setName("业务单据编号缺失，请编辑补全");
            dto.setConfig("0");
            dto.setMsg("业务单据编号缺失，请编辑补全");
            resultList.add(dto);

            expenseVerify.put("errorLevel", "0");
            expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
            expenseVerify.put("verifyResult", resultList);
            expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "0");
                invoiceTemp.put("validateMessage", expenseVerify.get("validateMessage"));
                invoiceTemp.put("verifyResult", resultList);
                invoiceTemp.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
            }
        } else {
            // Level 3 is the no-error level; a cover row that has an expense number is set to 3
            // here, replacing whatever level the recognised record carried.
            expenseVerify.put("errorLevel", "3");
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "3");
            }
        }
        verify.put("cover", expenseVerify);

        // Mirrors the cover check for file names: only an attachment row takes the missing-name
        // message, while the attachment view is stored for every record in case the row is
        // switched to attachment later.
        JSONObject attachVerify = new JSONObject(4);
        String fileName = invoiceTemp.getString("fileName");
        if (StringUtils.isEmpty(fileName)) {
            List<VerifyResultDto> resultList = new ArrayList<VerifyResultDto>(2);
            VerifyResultDto dto = new VerifyResultDto();
            dto.setName("附件名称缺失，请编辑补全");
            dto.setConfig("0");
            dto.setMsg("附件名称缺失，请编辑补全");
            resultList.add(dto);

            attachVerify.put("errorLevel", "0");
            attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
            attachVerify.put("verifyResult", resultList);
            attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
            if ("attachment".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "0");
                invoiceTemp.put("validateMessage", attachVerify.get("validateMessage"));
                invoiceTemp.put("verifyResult", resultList);
                invoiceTemp.put("validateMessage_html", attachVerify.get("validateMessage_html"));
            }
        } else {
            attachVerify.put("errorLevel", "3");
            if ("attachment".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "3");
            }
        }
        verify.put("attachment", attachVerify);

        // Both caches are keyed by serialNo, so the verify entry and the data entry of one record
        // must move together, as editCallback does when a serial number changes.
        invoiceVerifyJson.put(serialNo, verify);
        InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
        //3.放入全局缓存
        invoiceJson.put(invoiceTemp.getString("serialNo"), invoiceTemp);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    /**
     * 扫描仪识别后的发票重排序
     * operate 为 "scanner"、"delete"、"update" 等操作
     */
    private void sortExpenseInvoice(String operate) {
        // Renumbers records in two passes. When rescan_begin_index and rescan_end_index name a
        // grid row range, rows are given tempFileIndex values in the wanted order and their keys
        // are purged from the numbering caches; for non-scanner operations the document context is
        // also restored from the rows above. Then every record with a tempFileIndex is placed in
        // ascending order by afterReorder or afterScanner, its verify entry is rebuilt, and the
        // data cache is written once at the end.
        logger.info("\u626b\u63cf\u4eea\u8bc6\u522b\u8c03\u7528\u65b9\u6cd5\u6b21\u6570");
        String pageId = this.getView().getPageId();
        // 根据pageId获取缓存
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(pageId);
        JSONObject invoice;
        // Range keys are set by invoice_rescan, deleteOperate, propertyChanged and
        // updateExpenseData, and each caller removes them after the pass; without them only the
        // new, not yet placed records are numbered.
        String rescanBeginIndex = this.getPageCache().get("rescan_begin_index");
        String rescanEndIndex = this.getPageCache().get("rescan_end_index");

        if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
            // 补扫的起始索引
            int beginIndex = Integer.parseInt(rescanBeginIndex);
            // 补扫的结束索引
            int endIndex = Integer.parseInt(rescanEndIndex);

            // dealCount is the number of records scannerProcess merged in the current scan; 0 when
            // absent.
            int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));

            // 切入点后面文件的临时索引计数
            int count = 0;
            // A scanner rescan rebuilds numbering from scratch, so the sequence, verify and
            // numbering caches are all emptied before every row before and after the insert point
            // receives a new temporary position.
            if ("scanner".equals(operate)) {
                // 清空序号、校验及索引缓存，后面重新排序
                InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");

                // scanner_serialNo lists the records of this scan, keyed by cover barcode or by
                // serial number, as built in scannerProcess.
                String scannerSerialNoCache = this.getPageCache().get("scanner_serialNo");
                JSONObject scannerSerialNo = new JSONObject();
                if (StringUtils.isNotEmpty(scannerSerialNoCache)) {
                    scannerSerialNo = JSON.parseObject(scannerSerialNoCache);
                }
                logger.info("\u672c\u6b21\u626b\u63cf\u7684\u6587\u4ef6\uff1a[{}]", scannerSerialNo);
                // rescanIndex累计切入点前面非补扫文件的数量
                int rescanIndex = 0;
                // Rows above the insert point keep their relative order and are numbered 0 upward,
                // except rows belonging to this scan and covers whose expense number matches a
                // cover just scanned, which take their scanned position instead.
                for (int i = 0; i < beginIndex; i++) {
                    DynamicObject dynamicObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serialNo = dynamicObject.getString("serial_no");
                    String imageType = dynamicObject.getString("image_type");
                    String expenseNumber = dynamicObject.getString("expense_num");
                    // 处理补扫之后切入点前面的文件
                    if (ObjectUtils.isEmpty(scannerSerialNo.get(serialNo)) && (!"cover".equals(imageType) || ObjectUtils.isEmpty(scannerSerialNo.get(expenseNumber)))) {
                        // 不是补扫的文件
                        // 放到rescanIndex，即本次扫描的文件前面
                        invoice = invoiceJson.getJSONObject(serialNo);
                        if (!ObjectUtils.isEmpty(invoice)) {
                            // 先把存在的fileIndex去掉
                            invoice.remove("fileIndex");
                            logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u524d\u9762\u6587\u4ef6[{}]\u7684\u4e34\u65f6\u7d22\u5f15\u662f\uff1a[{}]", StringUtils.isNotEmpty(expenseNumber) ? expenseNumber : dynamicObject.getString("invoice_no"), rescanIndex);
                            // reorderFlag sends the row to afterReorder in the final pass, which
                            // keeps its existing image type instead of deriving one from the
                            // barcode.
                            invoice.put("tempFileIndex", rescanIndex);
                            invoice.put("reorderFlag", "1");
                            rescanIndex++;
                        }
                    }
                }

                // 再处理本次补扫的文件
                for (Map.Entry<String, Object> entry : scannerSerialNo.entrySet()) {
                    // Values are the serial numbers of records merged in this scan; keys may be
                    // barcodes, which is why lookups use the value.
                    String value = (String) entry.getValue();
                    invoice = invoiceJson.getJSONObject(value);
                    if (ObjectUtils.isEmpty(invoice)) {
                        continue;
                    }
                    invoice.remove("fileIndex");
                    // 补扫文件的临时索引排在切入点前面文件之后
                    int tempFileIndex = invoice.getIntValue("tempFileIndex");
                    // Scanned files keep their scan order but shift past the rows kept above.
                    // Example: two kept rows (rescanIndex 2) and scan positions 0 and 1 give 2 and
                    // 3.
                    invoice.put("tempFileIndex", tempFileIndex + rescanIndex);
                    logger.info("\u8865\u626b\u6587\u4ef6[{}]\u7684\u4e34\u65f6\u7d22\u5f15\u662f\uff1a[{}]", value, (tempFileIndex + rescanIndex));
                }
                // 处理完之后记录一下处理的发票数
                imagesNum = rescanIndex + scannerSerialNo.keySet().size();
            }
            // 给原来没有临时索引的文件赋值
            JSONObject invoiceSeqCache = new JSONObject();
            String primaryKey;
            // Rows from the insert point to the end that have no temporary position yet are queued
            // after everything counted so far. Example: five rows, rescan after row 1, two files
            // scanned: rows 0 and 1 get 0 and 1, the scans 2 and 3, imagesNum becomes 4, and rows
            // 2 to 4 get 4, 5 and 6.
            for (int i = beginIndex; i <= endIndex; i++) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                primaryKey = dynamicObject.getString("serial_no");
                invoice = invoiceJson.getJSONObject(primaryKey);
                if (!ObjectUtils.isEmpty(invoice)) {
                    invoice.remove("fileIndex");
                    // 判断发票没有临时索引
                    if (ObjectUtils.isEmpty(invoice.get("tempFileIndex"))) {
                        // 补发票之后，对后面的发票进行重排序缓存
                        invoice.put("tempFileIndex", imagesNum + count);
                        invoice.put("reorderFlag", "1");
                        // 对下一张发票以1递增，一直往上叠加
                        logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u540e\u9762\u6587\u4ef6\u7684\u91cd\u7f6e\u4e34\u65f6\u7d22\u5f15\u662f\uff1a[{}]", (imagesNum + count));
                        count++;
                        // 然后把更新过临时索引的发票缓存放到发票信息缓存集合中
                        invoiceJson.put(primaryKey, invoice);

                        // 从serial_no_index缓存中删除该发票
                        String cache = this.getPageCache().get("serial_no_index");
                        // The sequence cache is re-parsed on each hit because this loop writes it
                        // back after every removal; clearing first only matters when the cache key
                        // is absent.
                        invoiceSeqCache.clear();
                        if (StringUtils.isNotEmpty(cache)) {
                            invoiceSeqCache = JSON.parseObject(cache);
                        }
                        // 拿到单据下最大索引
                        JSONObject expenseMaxIndex;
                        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                        } else {
                            expenseMaxIndex = new JSONObject();
                        }
                        String imageType = invoice.getString("imageType");
                        String expenseNumber = invoice.getString("expenseNum");
                        logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u540e\u9762\u6587\u4ef6\u5f71\u50cf\u7c7b\u578b\uff1a[{}]", imageType);
                            // For a cover with an expense number, both its expense key in
                            // serial_no_index and its document maximum are dropped, so
                            // afterReorder treats it as a new document and issues a fresh cover
                            // index.
                            if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNumber)) {
                                logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u540e\u9762\u6587\u4ef6\u51fa\u73b0\u7684\u5355\u636e\u53f7\uff1a[{}]", expenseNumber);
                                invoiceSeqCache.remove(expenseNumber);
                                // 删除前面的单据索引缓存
                                expenseMaxIndex.remove(expenseNumber);
                                this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            }
                            // 删除该流水号的索引缓存
                            invoiceSeqCache.remove(primaryKey);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                    }
                }
            }
            // 非扫描仪操作时，根据切入点前面的发票重置索引缓存
            if (!"scanner".equals(operate)) {
                // 删行时取切入点前第二行，其它取前一行
                int preRowIndex;
                // For delete the range starts one row after the deleted row, which is still in the
                // grid during this pass, so the row above the deleted one is two rows up; for
                // update the range starts at the edited row itself.
                if ("delete".equals(operate)) {
                    preRowIndex = beginIndex - 2;
                } else {
                    preRowIndex = beginIndex - 1;
                }
                // A negative index means the range starts at the top of the grid, so there is no
                // context to restore and the numbering caches are cleared instead.
                if (preRowIndex >= 0) {
                    // 拿到切入点前面的发票
                    DynamicObject preDynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                    String preSerialNo = preDynamicObject.getString("serial_no");
                    JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);
                    boolean noExpenseNum = true;
                    // 根据切入点找到第一张封面单编号，然后把对应的fileIndex重新放到pageCache
                    JSONObject expenseMaxIndex = new JSONObject();
                    // Walks upward to the nearest cover with an expense number and makes it the
                    // current document: its fileIndex becomes the base for the next cover and the
                    // document's maximum becomes the row just above the range. Example: cover 501
                    // with items 502 and 503 above the range gives fileIndex 501, maximum 503, so
                    // the next item gets 504 and the next cover 1001.
                    for (int i = preRowIndex; i >= 0; i--) {
                        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                        String serialNo = dynamicObject.getString("serial_no");
                        invoice = invoiceJson.getJSONObject(serialNo);
                        String imageType = invoice.getString("imageType");
                        String expenseNum = invoice.getString("expenseNum");

                        if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                            noExpenseNum = false;
                            String fileIndex = invoice.getString("fileIndex");
                            this.getPageCache().put("fileIndex", fileIndex);
                            this.getPageCache().put("collect_expenseNum", expenseNum);
                            String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                            // 重新根据前面存在的，获取单据最大索引
                            expenseMaxIndex.clear();
                            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                            }
                            // The maximum is taken from the row right above the range, not from
                            // the cover, so items renumbered into this document continue after it.
                            expenseMaxIndex.put(expenseNum, preInvoice.getString("fileIndex"));
                            this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            break;
                        }
                    }
                    // 如果前面都没有封面单编号，把最近一个(非封面单)的fileIndex拿出来重置
                    if (noExpenseNum) {
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().remove("collect_expenseNum");
                    }
                } else {
                    // 前面没有行，说明切入点是第一行，则要清空一下pageCache的索引
                    InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                    if (!"update".equals(operate)){
                        // 只有不为更新操作的时候需要删除校验缓存
                        InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                    }
                    this.getPageCache().remove("fileIndex");
                    this.getPageCache().remove("serial_no_index");
                    this.getPageCache().remove("collect_expenseNum");
                    this.getPageCache().remove("collect_expense_max_seq_cache");
                }
            }
        }

        // 放入map之后再进行排序
        Map<Integer, String> seqMap = new HashMap<>(invoiceJson.entrySet().size());
        // Only records carrying tempFileIndex take part; records placed earlier keep their
        // fileIndex. Records sharing a tempFileIndex share one key, so only the one put last is
        // placed in this pass.
        for(Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if(StringUtils.isNotEmpty(obj.getString("tempFileIndex"))){
                seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
                this.logger.info("\u626b\u63cf\u4eea\u8bc6\u522b\u5355\u636e\u53d1\u7968\u4e34\u65f6\u5e8f\u53f7\uff1a[{}]\uff0c\u6d41\u6c34\u53f7\uff1a[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
            }
        }
        // 将seqMap按照key(Entry::getKey)正序排序
        Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        // The LinkedHashMap keeps integer keys in ascending numeric order (2 before 10, unlike a
        // string sort), and records are placed in that order, so the running counters in the page
        // cache advance in scan order.
        this.logger.info("\u626b\u63cf\u4eea\u8bc6\u522b\u4e4b\u540e\u53d1\u7968\u7684\u4e34\u65f6\u6392\u5e8f\u662f[{}]", sortMap);
        // 开始重排序发票
        Iterator iter = sortMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry) iter.next();
            String serialNo = entry.getValue();
            invoice = invoiceJson.getJSONObject(serialNo);
            // Flagged records already have a type and go to afterReorder; unflagged ones are fresh
            // scans whose type afterScanner derives from the barcode.
            String reorderFlag = invoice.getString("reorderFlag");
            if (StringUtils.isNotEmpty(reorderFlag)) {
                // 按照发票的tempFileIndex值进行重排序
                afterReorder(serialNo, invoice);
            } else {
                // 没有重排序标记的按扫描顺序排序
                afterScanner(serialNo, invoice);
            }
            /**
             * 发票重排序后再次校验
             */
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
            // Rebuilds the same three-view verify entry as refreshInvoiceDate, now using the
            // imageType just assigned, so a record that became a cover or attachment during
            // placement gets the matching message.
            JSONObject verify = new JSONObject();
            // 发票的校验结果，都用'invoice'关键字
            JSONObject invoiceVerify = new JSONObject(4);
            invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
            invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
            invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
            invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
            verify.put("invoice", invoiceVerify);

            JSONObject expenseVerify = new JSONObject(4);
            String expenseNumber = invoice.getString("expenseNum");
            if(StringUtils.isEmpty(expenseNumber)){
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName("\u4e1a\u52a1\u5355\u636e\u7f16\u53f7\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                dto.setConfig("0");
                dto.setMsg("\u4e1a\u52a1\u5355\u636e\u7f16\u53f7\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                resultList.add(dto);

                expenseVerify.put("errorLevel", "0");
                expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                expenseVerify.put("verifyResult", resultList);
                expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if("cover".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", expenseVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
                }
            }else{
                expenseVerify.put("errorLevel", "3");
                if("cover".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("cover", expenseVerify);
            JSONObject attachVerify = new JSONObject(4);
            String fileName = invoice.getString("fileName");
            if(StringUtils.isEmpty(fileName)){
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName("\u9644\u4ef6\u540d\u79f0\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                dto.setConfig("0");
                dto.setMsg("\u9644\u4ef6\u540d\u79f0\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                resultList.add(dto);

                attachVerify.put("errorLevel", "0");
                attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                attachVerify.put("verifyResult", resultList);
                attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if("attachment".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", attachVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                }
            }else{
                attachVerify.put("errorLevel", "3");
                if("attachment".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("attachment", attachVerify);
            invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
            // 更新操作时不刷新校验缓存
            if(!"update".equals(operate)){
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
            }

            // The flag is cleared so a later pass treats this record as placed unless a caller
            // flags it again.
            invoice.remove("reorderFlag");
            invoiceJson.put(invoice.getString("serialNo"), invoice);
        }
        // Written once after the loop; afterReorder and afterScanner only change the in-memory
        // objects and the numbering keys in the page cache.
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    /**
     * 将识别完成后的发票按单据重新分配fileIndex
     */
    private void afterReorder(String serialNo, JSONObject invoice) {
        // Places one flagged record. Keys already present in serial_no_index keep their value.
        // Otherwise, inside a current document, invoices and attachments take the document maximum
        // plus 1; a cover of a new document takes the last cover index plus 500, or 1 on an empty
        // page; outside any document the record takes the running fileIndex plus 1. Example from
        // empty state: cover A 1, invoice 2, attachment 3, cover B 501.
        String expenseNum = this.getPageCache().get("collect_expenseNum");
        logger.info("[{}]\u91cd\u6392\u5e8f\u5355\u636e\u7684\u6d41\u6c34\u53f7\u662f[{}]", expenseNum, serialNo);
        String imageType = invoice.getString("imageType");
        // 封面单取第一个条码作为单据号和流水号
        if("cover".equals(imageType)){
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)){
                String expenseNumTemp = (String) barcodeArray.get(0);
                if(StringUtils.isNotEmpty(expenseNumTemp)){
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNumTemp;
                    logger.info("\u91cd\u6392\u5e8f\u518d\u4e00\u6b21\u8bbe\u7f6e\u7684\u5355\u636e\u53f7\u662f\uff1a[{}]", expenseNum);
                    this.getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }
        // 拿到流水号对应的fileIndex
        String cache = this.getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        Integer index = (Integer)invoiceSeqCache.getInteger(serialNo);
        logger.info("\u6d41\u6c34\u53f7[{}]\u5bf9\u5e94\u7684\u91cd\u6392\u5e8f\u7d22\u5f15\u662f[{}]", serialNo, index);
        // Only keys missing from serial_no_index receive a new value; callers purge the keys of
        // the rows they want moved before this runs.
        if(index != null && StringUtils.isNotEmpty(serialNo)){
            // 已有索引的直接使用，并去掉临时索引
            invoice.put("fileIndex", index);
            invoice.remove("tempFileIndex");
        }else{
            // 同一单据，溯源到当前单据最大的index
            JSONObject expenseMaxIndex;
            String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]\u5355\u636e\u7684\u91cd\u6392\u5e8f\u7d22\u5f15\u7f13\u5b58\u662f[{}]",expenseNum, expenseMaxIndex);
            // The current document comes from collect_expenseNum or from this cover's barcode; its
            // entry in collect_expense_max_seq_cache is the highest fileIndex issued inside it.
            if(StringUtils.isNotEmpty(expenseNum)){
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]\u5355\u636e\u7684\u91cd\u6392\u5e8f\u6700\u5927\u7d22\u5f15\u662f[{}]", expenseNum, maxIndex);
                if(StringUtils.isNotEmpty(maxIndex)){
                    // Attachments and invoices are appended to the current document and raise its
                    // maximum. Example: maximum 503 gives 504 and stores 504. Only these two types
                    // are placed in this branch.
                    if("attachment".equals(imageType)){
                        // 附件放到本单据的最后一个序
                        int attachIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, attachIndex);
                        // 存一份单据最大索引缓存
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());

                        invoice.put("fileIndex", attachIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", attachIndex);
                        if(StringUtils.isNotEmpty(serialNo)){
                            invoiceSeqCache.put(serialNo, attachIndex);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }

                    }else if("invoice".equals(imageType)){
                        // 发票放到本单据的最后一个序
                        int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        // 存一份单据最大索引缓存
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());

                        invoice.put("fileIndex", invoicesIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", invoicesIndex);
                        if(StringUtils.isNotEmpty(serialNo)){
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }else{
                    // 生成新单
                    if ("cover".equals(imageType)){
                        // 新单据的索引在当前索引上加500
                        int expenseIndex = ObjectUtils.isEmpty(this.getPageCache().get("fileIndex")) ? 1 : (Integer.parseInt(this.getPageCache().get("fileIndex")) + 500);
                        this.getPageCache().put("fileIndex", String.valueOf(expenseIndex));
                        // 存一份单据最大索引缓存
                        expenseMaxIndex.put(expenseNum, expenseIndex);
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());

                        invoice.put("fileIndex", expenseIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", expenseIndex);
                        if(StringUtils.isNotEmpty(serialNo)){
                            invoiceSeqCache.put(serialNo, expenseIndex);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }
            }else{
                // Outside any document the record continues the running index: fileIndex 7 gives
                // 8, and an empty cache gives 1. The running index moves here and for covers, but
                // not for items inside a document.
                int beginIndex = ObjectUtils.isEmpty(this.getPageCache().get("fileIndex")) ? 1 : (Integer.parseInt(this.getPageCache().get("fileIndex")) + 1);
                this.getPageCache().put("fileIndex", String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", beginIndex);
                if(StringUtils.isNotEmpty(serialNo )){
                    invoiceSeqCache.put(serialNo, beginIndex);
                    this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                invoice.remove("tempFileIndex");
            }
        }
    }

    // 为扫描仪识别结果分配文件索引和影像类型
    private void afterScanner(String serialNo, JSONObject invoice) {

        // Places one fresh scan result and also sets its imageType. OTHER_INVOICE with a first
        // barcode becomes a cover that starts or switches the current document; OTHER_INVOICE
        // without one becomes an attachment; any other invoice type becomes an invoice. Index
        // values follow the same rules as afterReorder. Example scan: cover X 1, invoice 2, blank
        // page 3, cover Y 501.
        String expenseNum = getPageCache().get("collect_expenseNum");
        logger.info("[{}]扫描仪识别单据的流水号是[{}]", expenseNum, serialNo);

        // A barcode overrides the current document and becomes the serial_no_index key, so
        // rescanning a cover already indexed reuses its old position.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                String expenseNumTemp = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNum;
                    logger.info("扫描仪识别再一次设置的单据号是：[{}]", expenseNum);
                    getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }

        // 流水序号缓存
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }

        Integer index = invoiceSeqCache.getInteger(serialNo);
        logger.info("流水号[{}]对应的扫描仪识别索引是[{}]", serialNo, index);
        // A key already indexed keeps its value; only the image type is derived again from the
        // invoice type and the barcode.
        if (index != null && StringUtils.isNotEmpty(serialNo)) {
            invoice.put("fileIndex", index);
            if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                JSONArray barcodeArray = invoice.getJSONArray("barcode");
                if (!CollectionUtils.isEmpty(barcodeArray)
                        && !StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                    invoice.put("imageType", "cover");
                } else {
                    invoice.put("imageType", "attachment");
                }
            } else {
                invoice.put("imageType", "invoice");
            }
            invoice.remove("tempFileIndex");
        } else {
            // 根据单据编号+流水号方式生成
            String expenseMaxSeqCache = getPageCache().get("collect_expense_max_seq_cache");
            JSONObject expenseMaxIndex;
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]单据的扫描仪识别索引缓存是[{}]", expenseNum, expenseMaxIndex);

            if (StringUtils.isNotEmpty(expenseNum)) {
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]单据的扫描仪识别最大索引是[{}]", expenseNum, maxIndex);
                // With a known document maximum, barcode-free OTHER_INVOICE records become
                // attachments and other types become invoices, each at maximum plus 1. A record
                // with a barcode whose document already has a maximum receives no fileIndex in
                // this branch.
                if (StringUtils.isNotEmpty(maxIndex)) {
                    if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                        JSONArray barcodeArray = invoice.getJSONArray("barcode");
                        if (CollectionUtils.isEmpty(barcodeArray)
                                || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                            int attachIndex = Integer.parseInt(maxIndex) + 1;
                            expenseMaxIndex.put(expenseNum, attachIndex);
                            getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            invoice.put("fileIndex", attachIndex);
                            invoice.put("imageType", "attachment");
                            invoice.remove("tempFileIndex");
                            logger.info("扫描仪识别重置索引是[{}]", attachIndex);
                            if (StringUtils.isNotEmpty(serialNo)) {
                                invoiceSeqCache.put(serialNo, attachIndex);
                                getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                            }
                        }
                    } else {
                        int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", invoicesIndex);
                        invoice.put("imageType", "invoice");
                        invoice.remove("tempFileIndex");
                        logger.info("扫描仪识别重置索引是[{}]", invoicesIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                } else {
                    // A document without a maximum is started here: the record becomes its cover
                    // at the last cover index plus 500, or 1 on an empty page, and that value also
                    // seeds the document maximum.
                    int expenseIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex")) ? 1 : Integer.parseInt(getPageCache().get("fileIndex")) + 500;
                    getPageCache().put("fileIndex", String.valueOf(expenseIndex));
                    expenseMaxIndex.put(expenseNum, expenseIndex);
                    getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                    invoice.put("fileIndex", expenseIndex);
                    invoice.put("imageType", "cover");
                    invoice.remove("tempFileIndex");
                    logger.info("扫描仪识别重置索引是[{}]", expenseIndex);
                    if (StringUtils.isNotEmpty(serialNo)) {
                        invoiceSeqCache.put(serialNo, expenseIndex);
                        getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                    }
                }
            } else {
                int beginIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex")) ? 1 : Integer.parseInt(getPageCache().get("fileIndex")) + 1;
                getPageCache().put("fileIndex", String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("扫描仪识别重置索引是[{}]", beginIndex);
                if (StringUtils.isNotEmpty(serialNo)) {
                    invoiceSeqCache.put(serialNo, beginIndex);
                    getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                // Without a current document a barcode can't be present, since a barcode would
                // have set one; barcode-free OTHER_INVOICE records become attachments and other
                // types invoices. Example: fileIndex 7 and a blank page give attachment 8.
                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                    JSONArray barcodeArray = invoice.getJSONArray("barcode");
                    if (CollectionUtils.isEmpty(barcodeArray)
                            || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                        invoice.put("imageType", "attachment");
                    }
                } else {
                    invoice.put("imageType", "invoice");
                }
                invoice.remove("tempFileIndex");
            }
        }
    }

    /**
     * The change flag is set for the duration of the redraw because updateExpenseInvoiceGrid fills
     * rows with setValue, which would otherwise fire propertyChanged for every cell written.
     */
    private void refreshInvoiceGrid(String operate) {
        getPageCache().put("change", "1");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        String cache = getPageCache().get("serial_no_index");
        String expenseMaxSeqCache = getPageCache().get("collect_expense_max_seq_cache");
        logger.info("最后顺序缓存：{}", cache);
        logger.info("单据号最大索引缓存：{}", expenseMaxSeqCache);
        this.updateExpenseInvoiceGrid(invoiceJson, operate);
        if (invoiceJson != null) {
            boolean initFlexFlag = false;
            getView().setVisible(initFlexFlag, new String[]{"flex_init"});
            getView().setVisible(Boolean.TRUE, new String[]{"flex_invoice_list"});
        }

        getPageCache().remove("change");
    }



    /**
     * Rebuilds the tree grid from the data cache in fileIndex order. A cover starts a new top row;
     * later invoices and attachments are inserted as children of the last cover row, or appended
     * at top level while no cover has been drawn. It also hides the edit or view action per row
     * and stores the per-type row counts.
     */
    public void updateExpenseInvoiceGrid(JSONObject invoiceArray, String operate) {
        // 隐藏引导页
        boolean initFlexFlag = false;
        this.getView().setVisible(initFlexFlag, new String[]{"flex_init"});
        // All rows are deleted first, so the grid always mirrors the data cache; rows are never
        // updated in place.
        this.getModel().deleteEntryData("treeEntryEntity");
        TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl("treeEntryEntity");
        Map<Integer, String> seqMap = new HashMap(invoiceArray.entrySet().size());

        // Records without fileIndex, such as scan results not yet placed, are not drawn. Records
        // sharing a fileIndex keep only the serial number put last.
        for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("fileIndex"))){
                seqMap.put(obj.getInteger("fileIndex"), obj.getString("serialNo"));
                logger.info("单据发票索引：[{}]，流水号：[{}]", obj.getInteger("fileIndex"), obj.getString("serialNo"));
            }
        }

        // Sorted by integer fileIndex; because each cover starts 500 above the previous one, a
        // document's items sort between its cover and the next cover, which is what makes the
        // parent-child insertion below correct.
        Map<Integer, String> sortMap = (Map)seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> {
            return oleValue;
        }, LinkedHashMap::new));
        List<String> button = null;
        Iterator iter = sortMap.entrySet().iterator();
        boolean hasExpenseNum = false;
        // newEntryRow stays on the row of the last cover drawn, so children are inserted under it;
        // maxRowIndex is the last row written, used as the focus target after recognition.
        int entryRow = 0;
        int newEntryRow = 0;
        int maxRowIndex = 0;
        //封面数量
        int coverCount = 0;
        //发票数量
        int invoiceCount = 0;
        //附件数量
        int attachnentCount = 0;
        while(iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry)iter.next();
            String serialNo = entry.getValue();
            JSONObject invoice = invoiceArray.getJSONObject(serialNo);
            Long invoiceType = invoice.getLong("invoiceType");
            // Train and air tickets keep their numbers in other fields; they are copied into the
            // common columns so the grid can show one set of fields for every type.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceCode", invoice.getString("trainNum"));
                invoice.put("invoiceNo", invoice.getString("printingSequenceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceNo", invoice.getString("electronicTicketNum"));
                invoice.put("passengerName", invoice.getString("customerName"));
            } else if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                // A sales list record is given an empty type, so it falls through to the
                // attachment branch below and is drawn as a locked attachment row.
                invoice.put("imageType", "");
            }
            logger.info("列表发票索引：[{}]，单据号：[{}]，发票号码：[{}]", new Object[]{invoice.getInteger("fileIndex"), invoice.getString("expenseNum"), invoice.getString("invoiceNo")});
            button = new ArrayList(1);
            // hideOperateItems hides the listed item, so an editable cover shows the edit action
            // and any other cover only the view action.
            if ("cover".equals(invoice.getString("imageType"))) {
                coverCount++;
                hasExpenseNum = true;
                newEntryRow = this.getModel().createNewEntryRow("treeEntryEntity");
                this.getModel().setValue("expense_num", invoice.getString("expenseNum"), newEntryRow);
                this.getModel().setValue("image_type", "cover", newEntryRow);
                this.getModel().setValue("serial_no", invoice.getString("serialNo"), newEntryRow);
                this.getModel().setValue("error_level", invoice.getString("errorLevel"), newEntryRow);
                if (this.expenseRelationService.canEdit(invoice.getString("expenseNum"))) {
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                }

                entryRow = newEntryRow;
                maxRowIndex = newEntryRow;
            } else if ("invoice".equals(invoice.getString("imageType"))) {
                invoiceCount++;
                // Once a cover has been drawn, every later invoice and attachment becomes its
                // child; items before the first cover stay at top level.
                if (hasExpenseNum) {
                    // 已存在封面时按封面行插入
                    entryRow = this.getModel().insertEntryRow("treeEntryEntity", newEntryRow);
                } else {
                    // 如果是发票且之前不存在单据号则直接新增
                    entryRow = this.getModel().createNewEntryRow("treeEntryEntity");
                }

                this.getModel().setValue("image_type", "invoice", entryRow);
                logger.info("发票信息中的invoice_info是：[{}]", invoice.getString("invoice_info"));
                this.getModel().setValue("invoice_info", invoice.getString("invoice_info"), entryRow);
                this.getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), entryRow);
                this.getModel().setValue("total_amount", invoice.getString("totalAmount"), entryRow);
                this.getModel().setValue("total_tax_amount", invoice.getString("totalTaxAmount"), entryRow);
                this.getModel().setValue("invoice_date", invoice.getString("invoiceDate"), entryRow);
                this.getModel().setValue("invoice_code", invoice.getString("invoiceCode"), entryRow);
                this.getModel().setValue("invoice_no", invoice.getString("invoiceNo"), entryRow);
                this.getModel().setValue("buyer_name", invoice.getString("buyerName"), entryRow);
                this.getModel().setValue("buyer_tax_no", invoice.getString("buyerTaxNo"), entryRow);
                this.getModel().setValue("passenger_name", invoice.getString("passengerName"), entryRow);
                this.getModel().setValue("serial_no", invoice.getString("serialNo"), entryRow);
                this.getModel().setValue("error_level", invoice.getString("errorLevel"), entryRow);
                // Same rule as for covers: an editable invoice keeps the edit action, any other
                // invoice keeps only view.
                if (InvoiceCollectPluginService.canEditInvoice(invoice)) {
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", entryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", entryRow, button);
                }

                maxRowIndex = entryRow;
            } else {
                // Attachments and any record with an unknown or empty type land here and always
                // keep only the view action.
                attachnentCount++;
                if (hasExpenseNum) {
                    entryRow = this.getModel().insertEntryRow("treeEntryEntity", newEntryRow);
                } else {
                    entryRow = this.getModel().createNewEntryRow("treeEntryEntity");
                }

                this.getModel().setValue("image_type", "attachment", entryRow);
                this.getModel().setValue("serial_no", invoice.getString("serialNo"), entryRow);
                this.getModel().setValue("error_level", invoice.getString("errorLevel"), entryRow);
                // The image type of a sales list row is disabled, so it can't be switched to cover
                // or invoice from the grid.
                if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                    this.getModel().setValue("invoice_type", "销货清单", entryRow);
                    this.getModel().setValue("invoice_code", invoice.getString("invoiceCode"), entryRow);
                    this.getModel().setValue("invoice_no", invoice.getString("invoiceNo"), entryRow);
                    this.getView().setEnable(false, entryRow, new String[]{"image_type"});
                }

                button.add("select_view");
                entryGrid.hideOperateItems("operationcolumnap", entryRow, button);
                maxRowIndex = entryRow;
            }
        }

        // Counts cover the whole grid as drawn, not just the latest upload; showUploadCount
        // reports these values.
        getPageCache().put("upload_cover_count", String.valueOf(coverCount));
        getPageCache().put("upload_invoice_count", String.valueOf(invoiceCount));
        getPageCache().put("upload_attachment_count", String.valueOf(attachnentCount));

        // All nodes are expanded after every redraw, since the rebuilt grid starts from new rows.
        entryGrid.setCollapse(false);
        String rowIndex;
        // After a type switch the saved row regains focus once and the key is dropped; after
        // recognition the last row written gets focus.
        if("property_changed".equals(operate)){
             rowIndex = getPageCache().get("focusRowIndex");
            if (StringUtils.isNotEmpty(rowIndex)) {
                entryGrid.focusCell(Integer.parseInt(rowIndex), "image_type");
                getPageCache().remove("focusRowIndex");
            }
        }

        else if("recognition_check".equals(operate)){
            logger.info("每次识别查验设置的最大索引是：[{}]", maxRowIndex);
            entryGrid.focusCell(maxRowIndex, "operationcolumnap");
        }


    }

    /**
     * Reacts to the user changing a row's image type. The record takes the verify view matching
     * its new type, and switching to or from cover purges its numbering keys and renumbers from
     * this row down, because document boundaries move; any other switch just redraws.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //页面缓存中有change标记时不处理
        String flag = this.getPageCache().get("change");
        // Skips the events caused by redraws, which set the change flag before filling rows.
        if (StringUtils.isNotEmpty(flag)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        // The edited row is read as the current row of the grid; its serial number links it to the
        // cached record.
        int index = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
        String serialNo = dynamicObject.getString("serial_no");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject invoice = invoiceJson.getJSONObject(serialNo);
        if ("image_type".equals(fieldKey) && StringUtils.isNotEmpty(serialNo)) {
            String newImageType = (String) e.getChangeSet()[0].getNewValue();
            String oldImageType = (String) e.getChangeSet()[0].getOldValue();
            //获取合规性校验结果
            JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = verifyJson.getJSONObject(serialNo);
            logger.info("合规性校验信息缓存：{}", verify);
            // When the record has no verify entry its messages stay as they were; level 3 means
            // the new view has no problem, so all messages are removed.
            if (verify != null) {
                JSONObject newVerify = verify.getJSONObject(newImageType);
                if (newVerify != null) {
                    String errorLevel = newVerify.getString("errorLevel");
                    //errorLevel为3时清空校验提示信息
                    if (!"3".equals(errorLevel)) {
                        invoice.put("errorLevel", newVerify.get("errorLevel"));
                        invoice.put("validateMessage", newVerify.get("validateMessage"));
                        invoice.put("verifyResult", newVerify.get("verifyResult"));
                        invoice.put("validateMessage_html", newVerify.get("validateMessage_html"));
                    } else {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            invoice.put("imageType", newImageType);
            //附件切换为发票且发票类型为销货清单时, 改为其他发票类型
            if ("invoice".equals(newImageType)) {
                if ("attachment".equals(oldImageType)) {
                    if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
                        invoice.put("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
                    }
                }
            }
            invoiceJson.put(serialNo, invoice);
            // Written before any renumbering because sortExpenseInvoice reads the data cache, not
            // this object.
            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
            //更新后需要设置当前focus
            setRowFocus(index);
            //切换为封面或从封面切换时, 需要重新计算索引并排序
            if ("cover".equals(newImageType) || "cover".equals(oldImageType)) {
                //记录发票采集id的索引数据
                String cache = this.getPageCache().get("serial_no_index");
                // Switching to or from cover changes which document items belong to, so the
                // record's serial number and, when set, its expense number are dropped from
                // serial_no_index, and the expense number from the document maximum map.
                JSONObject invoiceSeqCache;
                if (StringUtils.isNotEmpty(cache)) {
                    invoiceSeqCache = JSON.parseObject(cache);
                } else {
                    invoiceSeqCache = new JSONObject();
                }
                //取记录的最大序列号
                String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                JSONObject expenseMaxIndex;
                if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                    expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                } else {
                    expenseMaxIndex = new JSONObject();
                }
                String expenseNumber = invoice.getString("expenseNum");
                if (StringUtils.isNotEmpty(expenseNumber)) {
                    expenseMaxIndex.remove(expenseNumber);
                    invoiceSeqCache.remove(expenseNumber);
                    this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                }
                invoiceSeqCache.remove(serialNo);
                this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                //重新触发一次排序
                if (StringUtils.isNotEmpty(invoice.getString("expenseNum"))) {
                    // Renumbering starts at the edited row itself, which is why sortExpenseInvoice
                    // looks one row up for "update". Example: seven rows with row 3 switched give
                    // the range 3 to 6, with document context taken from row 2.
                    DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
                    int maxRowIndex = collection.size() - 1;
                    int selectRow = index;
                    logger.info("当前行的索引是：[{}]", selectRow);
                    if (selectRow <= maxRowIndex) {
                        this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                        this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                        logger.info("切换影像类别起始行索引是：[{}]，终止行索引是：[{}]", String.valueOf(selectRow), maxRowIndex);
                    }
                    sortExpenseInvoice("update");
                    // The range keys are removed right after the pass; left in place, the next
                    // scan would be treated as a rescan into this range.
                    this.getPageCache().remove("rescan_begin_index");
                    this.getPageCache().remove("rescan_end_index");
                }
            }
            // "property_changed" makes the redraw restore focus to the row stored by setRowFocus.
            refreshInvoiceGrid("property_changed");
        }
    }

    /**
     * Stores the row index as text; updateExpenseInvoiceGrid reads it once on a "property_changed"
     * redraw and then removes it.
     */
    private void setRowFocus(int index) {
        this.getPageCache().remove("focusRowIndex");
        this.getPageCache().put("focusRowIndex", index + "");
    }

    /**
     * Clearing asks for confirmation first, and the actual reset happens in confirmCallBack; both
     * delete buttons go straight to the batch delete of selected rows.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 清空界面
        if ("clearview".equals(evt.getItemKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            this.getView().showConfirm("清空后数据在当前界面无法查看，是否确认清空？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("clearviewCallBack"), btnNameMaps);
        } else if ("del_invoice".equals(evt.getItemKey())) {
            operateCustomTable();
        } else if ("delete_invoice".equals(evt.getItemKey())) {
            operateCustomTable();
        }
    }

    /**
     * Only a Yes answer acts: clearviewCallBack resets the page, clearCallBack deletes the
     * selected rows and downJsScanner lets ScannerService handle the scanner download.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("clearviewCallBack".equals(callBackId)) {
                initView();
            }else if ("clearCallBack".equals(callBackId)) {
                operateCustomTable();
            } else if ("downJsScanner".equals(callBackId)) {
                ScannerService.downJsScanner(this);
            }
        }
    }

    /**
     * Routes dialog results by action id: editCallback from the invoice dialog, retryCallback from
     * the retry list, and the cover and attachment form ids from their edit dialogs. A dialog
     * closed without return data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map) closedCallBackEvent.getReturnData();
        if (callBackData != null && "editCallback".equals(closedCallBackEvent.getActionId())) {
            logger.info("修改结果：" + SerializationUtils.toJsonString(callBackData));
            editCallback(callBackData);
        } else if (callBackData != null && "retryCallback".equals(closedCallBackEvent.getActionId())) {
            // Each retried record is merged one by one, and the grid is redrawn once at the end
            // with focus on the last row.
            JSONArray successData = JSONArray.parseArray(callBackData.get("successData").toString());
            logger.info("台账发票采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    refreshInvoiceDate(invoice);
                }
                refreshInvoiceGrid("recognition_check");
            }
        } else if (callBackData != null && "rim_expense_edit".equals(closedCallBackEvent.getActionId())) {
            updateExpenseData(callBackData);
        } else if (callBackData != null && "rim_fpzs_attach_edit".equals(closedCallBackEvent.getActionId())) {
            updateAttachData(callBackData);
        }

    }

    /**
     * Applies the cover dialog result: updates the cover view of the verify entry, replaces
     * barcode and expenseNum, and when a number is set renumbers from the current row down so the
     * cover and its items move to the document's new numbering.
     */
    private void updateExpenseData(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        // 更新封面的校验结果
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject coverVerify = verify.getJSONObject("cover");
            if (coverVerify != null) {
                // 业务单据编号为空时写入缺失提示
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "expenseNum"))) {
                    List<VerifyResultDto> resultList = new ArrayList<>(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName("业务单据编号缺失，请编辑补全");
                    dto.setConfig("0");
                    dto.setMsg("业务单据编号缺失，请编辑补全");
                    resultList.add(dto);
                    coverVerify.put("errorLevel", "0");
                    coverVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                    coverVerify.put("verifyResult", resultList);
                    coverVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "0");
                        invoice.put("validateMessage", coverVerify.get("validateMessage"));
                        invoice.put("verifyResult", resultList);
                        invoice.put("validateMessage_html", coverVerify.get("validateMessage_html"));
                    }
                } else {
                    // A filled expense number clears the cover view to level 3 without messages,
                    // matching how propertyChanged treats level 3.
                    coverVerify.put("errorLevel", "3");
                    coverVerify.remove("validateMessage");
                    coverVerify.remove("verifyResult");
                    coverVerify.remove("validateMessage_html");
                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("cover", coverVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(verifyJson));
        }
        //保存
        JSONArray barcodeArray = new JSONArray(1);
        // The edited number replaces the whole barcode list, so afterScanner and afterReorder,
        // which read the first barcode, see the new value.
        barcodeArray.add(returnData.get("expenseNum"));
        invoice.put("barcode", barcodeArray);
        invoice.put("expenseNum", returnData.get("expenseNum"));
        dataJson.put(serialNo, invoice);
        logger.info("编辑后的发票信息是：[{}]", invoice);

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(dataJson));
        int selectRow = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
        String expenseNum = (String) returnData.get("expenseNum");
        logger.info("切入点的索引是：[{}]", selectRow);
        // An empty number only redraws; a set number renumbers from the current row to the last
        // row with "update", so sortExpenseInvoice takes context from the row above.
        if (StringUtils.isNotEmpty(expenseNum)) {
            //记录从当前选中行到最后一行的索引范围, 供重新排序使用
            DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
            int maxRowIndex = collection.size() - 1;
            if (selectRow <= maxRowIndex) {
                this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow), maxRowIndex);
            }
            sortExpenseInvoice("update");
            this.getPageCache().remove("rescan_begin_index");
            this.getPageCache().remove("rescan_end_index");
        }
        // A null operate redraws without moving focus.
        refreshInvoiceGrid(null);
    }

    /**
     * Applies the attachment dialog result to the attachment view of the verify entry and stores
     * the edited name and remark on the record.
     */
    private void updateAttachData(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        // 更新附件的校验结果
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject attachVerify = verify.getJSONObject("attachment");
            if (attachVerify != null) {
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "attach_name"))) {
                    List<VerifyResultDto> resultList = new ArrayList<>(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName("附件名称缺失，请编辑补全");
                    dto.setConfig("0");
                    dto.setMsg("附件名称缺失，请编辑补全");
                    resultList.add(dto);
                    attachVerify.put("errorLevel", "0");
                    attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                    attachVerify.put("verifyResult", resultList);
                    attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                    if ("attachment".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "0");
                        invoice.put("validateMessage", attachVerify.get("validateMessage"));
                        invoice.put("verifyResult", resultList);
                        invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                    }
                } else {
                    attachVerify.put("errorLevel", "3");
                    attachVerify.remove("validateMessage");
                    attachVerify.remove("verifyResult");
                    attachVerify.remove("validateMessage_html");
                    if ("attachment".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("attachment", attachVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(verifyJson));
        }
        //保存
        invoice.put("fileName", returnData.get("attach_name"));
        // Name and remark do not affect fileIndex, so no renumbering pass runs, unlike
        // updateExpenseData.
        invoice.put("attachRemark", returnData.get("attach_remark"));
        dataJson.put(serialNo, invoice);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(dataJson));
        refreshInvoiceGrid(null);
    }

    /**
     * Applies the invoice dialog result. The edited invoice is reloaded through cacheInvoiceList,
     * then its layout fields (fileIndex, imageType, delete, expense number, barcode, file name,
     * remark) are copied back so it keeps its place. When the serial number changed, the verify
     * entry and the serial_no_index key move from the old to the new number.
     */
    private void editCallback(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        // With an unchanged serial number the edited object replaces the cached one; with a
        // changed one the old entry is dropped, and the entry under the new number is read back
        // after cacheInvoiceList runs.
        if (newSerialNo.equals(oldSerialNo)) {
            dataJson.put(newSerialNo, invoice);
        }
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        //有unCheckId时按其重新缓存发票数据, 否则按mainId
        if (unCheckId != null) {
            InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), null, Stream.of(unCheckId).collect(Collectors.toList()), null, Boolean.FALSE, Boolean.FALSE);
        } else {
            InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), Stream.of(mainId).collect(Collectors.toList()), null, null, Boolean.FALSE, Boolean.FALSE);
        }

        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject invoiceTemp = invoiceJson.getJSONObject(invoice.getString("serialNo"));
        // These fields come from the dialog's copy because the reloaded record does not carry this
        // page's layout.
        invoiceTemp.put("fileIndex", invoice.get("fileIndex"));
        invoiceTemp.put("imageType", invoice.get("imageType"));
        invoiceTemp.put("delete", invoice.get("delete"));
        String expenseNum = invoice.getString("expenseNum");
        if (StringUtils.isNotEmpty(expenseNum)) {
            invoiceTemp.put("expenseNum", expenseNum);
        }
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                // The dialog's barcode list is cleared and refilled in place with the expense
                // number, and that same list is stored. Example: ["A1","x"] with expense number B2
                // becomes ["B2"].
                barcodeArray.clear();
                barcodeArray.add(expenseNum);
                invoiceTemp.put("barcode", invoice.getJSONArray("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
            }
        }
        String fileName = invoice.getString("fileName");
        if (StringUtils.isNotEmpty(fileName)) {
            invoiceTemp.put("fileName", fileName);
        }
        String attachRemark = invoice.getString("attachRemark");
        if (StringUtils.isNotEmpty(attachRemark)) {
            invoiceTemp.put("attachRemark", attachRemark);
        }
        invoiceJson.put(invoice.getString("serialNo"), invoiceTemp);
        //更新选票缓存
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
        //流水号变了,需要变动验真缓存和serial_no_index数据
        if (!newSerialNo.equals(oldSerialNo)) {
            // Moves the verify entry to the new serial number, keeping the cover and attachment
            // views; only the invoice view is refreshed from the edited record, and level 3 clears
            // its messages.
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = invoiceVerifyJson.getJSONObject(oldSerialNo);
            if (!ObjectUtils.isEmpty(verify)) {
                //保存
                JSONObject invoiceVerify = verify.getJSONObject("invoice");
                invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
                //errorLevel为3时清空错误提示信息
                if ("3".equals(invoiceVerify.getString("errorLevel"))) {
                    invoiceVerify.remove("validateMessage");
                    invoiceVerify.remove("verifyResult");
                    invoiceVerify.remove("validateMessage_html");
                } else {
                    invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
                    invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
                    invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
                }
                verify.put("invoice", invoiceVerify);
                invoiceVerifyJson.put(newSerialNo, verify);
                invoiceVerifyJson.remove(oldSerialNo);
            }
            String cache = this.getPageCache().get("serial_no_index");
            JSONObject invoiceSeqCache;
            if (StringUtils.isNotEmpty(cache)) {
                invoiceSeqCache = JSON.parseObject(cache);
            } else {
                invoiceSeqCache = new JSONObject();
            }
            // The index moves with the record. Example: {"OLD":502} becomes {"NEW":502}, so the
            // redraw keeps the row in place.
            invoiceSeqCache.put(newSerialNo, invoiceSeqCache.get(oldSerialNo));
            invoiceSeqCache.remove(oldSerialNo);
            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        }
        refreshInvoiceGrid(null);
    }

    /**
     * Signs the selected rows per document. The grid rows are first grouped by cover,
     * validateInvoice turns the selection into one ExpenseDTO per selected cover, validateSign
     * checks and signs each group, removeSignedRow drops the signed rows, and a single
     * notification reports document, invoice and attachment counts for both outcomes.
     */
    private void signInvoiceList() {
        TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl("treeEntryEntity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification("请勾选进行签收", 3000);
            return;
        }

        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (invoiceJson == null || invoiceJson.size() < 1) {
            this.getView().showTipNotification("无单据发票可签收", 3000);
            return;
        }

        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
        // 封面流水号 -> 其下的发票及附件流水号
        Map<String, List<String>> expenseAndInvoiceMap = new HashMap(2);
        // Rows are walked in collection order and each non-cover row joins the last cover seen
        // before it; this grouping is what validateInvoice uses to reject items that do not belong
        // to their cover.
        String expenseNumSerialNo = null;
        for (DynamicObject dynamicObject : collection) {
            // 流水号
            String serialNo = dynamicObject.getString("serial_no");
            // 封面编号行
            if ("cover".equals(dynamicObject.getString("image_type"))) {
                expenseNumSerialNo = serialNo;
                List<String> invoiceAndAttach = new ArrayList<>(2);
                expenseAndInvoiceMap.put(serialNo, invoiceAndAttach);
            } else {
                // Rows that come before any cover have no group and are skipped.
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNumSerialNo);
                if (invoiceAndAttach == null) {
                    continue;
                }
                invoiceAndAttach.add(serialNo);
            }
        }

        Map<String, ExpenseDTO> expenseDTOMap = new LinkedHashMap(6);
        Map<String, String> expenseSerialNoMap = new HashMap(2);
        // A true result means a message was already shown and nothing has been signed.
        if (validateInvoice(selectRows, invoiceJson, expenseAndInvoiceMap, expenseDTOMap, expenseSerialNoMap)) {
            return;
        }


        int expense_success_cnt = 0;
        int invoice_success_cnt = 0;
        int attach_success_cnt = 0;

        int expense_fail_cnt = 0;
        int invoice_fail_cnt = 0;
        int attach_fail_cnt = 0;
        Set<String> failExpenseSerialNoSet = new HashSet<>(2);

        // hasNext is checked here while validateSign calls next itself, so each call handles
        // exactly one document.
        for (Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator(); it.hasNext(); ) {
            validateSign(invoiceJson, expenseSerialNoMap, failExpenseSerialNoSet, it);
        }

        // Rows are removed before counting; the counts below come from the DTOs, not from the
        // grid.
        removeSignedRow(expenseDTOMap, expenseSerialNoMap, failExpenseSerialNoSet);

        for (Iterator<Map.Entry<String, ExpenseDTO>> iterator = expenseDTOMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ExpenseDTO> entry = iterator.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();

            int invoiceCnt = CollectionUtils.isEmpty(expenseDTO.getInvoiceList()) ? 0 : expenseDTO.getInvoiceList().size();
            int attachCnt = CollectionUtils.isEmpty(expenseDTO.getAttachDTOList()) ? 0 : expenseDTO.getAttachDTOList().size();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            // A document in the failure set, or with no invoices and no attachments, counts as
            // failed together with all its items. Example: a failed document with 2 invoices and 1
            // attachment adds 1, 2 and 1 to the failure counts.
            if (failExpenseSerialNoSet.contains(expenseSerialNo) || (invoiceCnt == 0 && attachCnt == 0)) {
                logger.info("签收失败的单据号是：[{}]", expenseNumTemp);

                expense_fail_cnt++;
                invoice_fail_cnt += invoiceCnt;
                attach_fail_cnt += attachCnt;
                continue;
            }

            expense_success_cnt++;
            invoice_success_cnt += invoiceCnt;
            attach_success_cnt += attachCnt;
        }

        this.getView().showSuccessNotification(String.format("成功签收：共计单据%s份，发票%s份，附件%s份。签收失败：共计单据%s份，发票%s份，附件%s份。签收失败的发票请检查是否正确关联单据封面，或检查“!”上的具体错误提示。",
                expense_success_cnt, invoice_success_cnt, attach_success_cnt, expense_fail_cnt, invoice_fail_cnt, attach_fail_cnt), 15000);

    }



    /**
     * Checks one document group and signs it when every rule passes. Each failed rule marks the
     * group in failExpenseSerialNoSet, and most also add a level-0 message to the invoice
     * concerned; rules that pass clear their earlier messages, so a second attempt after
     * correction shows clean rows. The updated records are saved before signing so the redraw
     * shows the messages.
     */
    private void validateSign(JSONObject invoiceJson, Map<String, String> expenseSerialNoMap, Set<String> failExpenseSerialNoSet, Iterator<Map.Entry<String, ExpenseDTO>> it) {
        Map.Entry<String, ExpenseDTO> entry = it.next();
        String expenseSerialNo = entry.getKey();
        ExpenseDTO expenseDTO = entry.getValue();
        boolean signFlag = true;
        String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);

        boolean expenseRelationExitst = true;
        String resource = "";
        // The stored expense is looked up by the number on the cover; when it exists its first
        // match supplies resource and replaces the DTO's expense id.
        if (StringUtils.isNotEmpty(expenseNumTemp)) {
            QFilter qFilters = new QFilter("expense_num", "=", expenseNumTemp);
            expenseRelationExitst = expenseService.isExitst(qFilters);

            if (expenseRelationExitst) {
                DynamicObjectCollection expenseCollection = expenseService.findByFilter("expense_id,resource", qFilters);
                if (!CollectionUtils.isEmpty(expenseCollection)) {
                    resource = ((DynamicObject) expenseCollection.get(0)).getString("resource");
                    expenseDTO.setExpenseId(((DynamicObject) expenseCollection.get(0)).getString("expense_id"));
                }

                QFilter expenseRelationFilters = new QFilter("expense_num", "=", expenseNumTemp);
                // The serial numbers already related to this expense define which invoices the
                // document is expected to hold.
                DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter("serial_no", expenseRelationFilters);
                List<String> serialNos = (List) expenseRelation.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());

                if (!CollectionUtils.isEmpty(serialNos)) {
                    for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                        String serialNo = expenseInvoiceDTO.getSerialNo();
                        JSONObject invoice = invoiceJson.getJSONObject(serialNo);

                        // An invoice outside the related set fails the group unless the stored
                        // resource is "6".
                        if (!serialNos.contains(serialNo) && !"6".equals(resource)) {
                            signFlag = false;
                            failExpenseSerialNoSet.add(expenseSerialNo);
                            addVerifyMsg(invoiceJson, serialNo, invoice, "多扫或错扫", "该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫");
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, "多扫或错扫");
                        }
                    }

                    // All related paper invoices must be among those being signed. Example:
                    // related S1, S2, S3 with paper S1 and S3, signing S1 and S2, misses S3, so
                    // every signed invoice gets the missing-paper message.
                    if (!"6".equals(resource) && signFlag) {
                        QFilter qFilter = new QFilter("serial_no", "in", serialNos);
                        qFilter.and("invoice_type", "in", InputInvoiceTypeEnum.getPaperTypes());
                        DynamicObjectCollection paperInvoices = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
                        List<String> paperSerialNos = (List) paperInvoices.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());

                        List<String> signSerialNos = (List) expenseDTO.getInvoiceList().stream().map(s -> s.getSerialNo()).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(paperSerialNos) && !signSerialNos.containsAll(paperSerialNos)) {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                signFlag = false;
                                failExpenseSerialNoSet.add(expenseSerialNo);
                                addVerifyMsg(invoiceJson, serialNo, invoice, "缺少纸质发票", "该单据缺少纸质发票，请检查");
                            }
                        } else {
                            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                                String serialNo = expenseInvoiceDTO.getSerialNo();
                                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                clearVerifyMsg(invoiceJson, serialNo, invoice, "缺少纸质发票");
                            }
                        }
                    } else {
                        // This branch only clears an earlier message containing this key; it adds
                        // none.
                        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                            String serialNo = expenseInvoiceDTO.getSerialNo();
                            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                            clearVerifyMsg(invoiceJson, serialNo, invoice, "缺少发票");
                        }
                    }
                } else {
                    // A stored expense without any relation rows is treated like an unknown
                    // expense, so the duplicate check below runs.
                    expenseRelationExitst = false;
                }
            }


            // For unknown expenses, or resource "6", an invoice already related to a different
            // expense number (relation status other than "1") fails as a duplicate claim; the
            // number compared is the cover's, which is not empty in this block.
            if (!expenseRelationExitst || "6".equals(resource)) {
                // 发票已关联到其他单据时，不允许做签收
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    String serialNo = expenseInvoiceDTO.getSerialNo();

                    QFilter expenseRelationFilters = new QFilter("serial_no", "=", serialNo);
                    expenseRelationFilters.and("status", "!=", "1");
                    DynamicObjectCollection expenseRelation = expenseRelationService.findByFilter("expense_num", expenseRelationFilters);

                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    if (!CollectionUtils.isEmpty(expenseRelation)) {
                        if (!expenseNumTemp.equals(((DynamicObject) expenseRelation.get(0)).getString("expense_num"))) {
                            signFlag = false;
                            failExpenseSerialNoSet.add(expenseSerialNo);
                            addVerifyMsg(invoiceJson, serialNo, invoice, "重复报销", "重复报销");
                        } else {
                            clearVerifyMsg(invoiceJson, serialNo, invoice, "重复报销");
                        }
                    }
                }
            }

            // 签收的发票及附件必须都要是检查通过，不能有错误级别
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                // Level 0 on any invoice fails the group, including the messages just added above.
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if ("0".equals(invoice.getString("errorLevel"))) {
                    signFlag = false;
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }

        // Attachments are checked even when the cover has no expense number.
        for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
            String serialNo = expenseAttachDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            if ("0".equals(invoice.getString("errorLevel"))) {
                signFlag = false;
                failExpenseSerialNoSet.add(expenseSerialNo);
            }
        }

        // A cover without a number never signs; its group joins the failure set only when one of
        // its invoices is at level 0, but removeSignedRow and the counts treat it as unsigned
        // anyway.
        if (StringUtils.isEmpty(expenseNumTemp)) {
            signFlag = false;
            logger.info("单据编号是空");

            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if ("0".equals(invoice.getString("errorLevel"))) {
                    failExpenseSerialNoSet.add(expenseSerialNo);
                }
            }
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

        // Only a group passing every rule reaches beginSignInvoice.
        if (!signFlag) {
            return;
        }

        logger.info("签收规则通过：[{}]", expenseNumTemp);

        beginSignInvoice(invoiceJson, expenseDTO, expenseRelationExitst, resource);
    }

    /**
     * Appends one level-0 result and sets the record to level 0. The message key guards against
     * repeats: if the current message text already contains it, nothing is added, so signing twice
     * does not stack the same message. An empty result list starts a new one.
     */
    private void addVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey, String msgValue) {
        List<VerifyResultDto> resultList = (List) invoice.get("verifyResult");
        if (CollectionUtils.isEmpty(resultList)) {
            resultList = new ArrayList<>(2);
        } else {
            String validateMessage = invoice.getString("validateMessage");
            if (StringUtils.isNotEmpty(validateMessage) && validateMessage.indexOf(msgKey) != -1) {
                return;
            }
        }

        VerifyResultDto dto = new VerifyResultDto();
        dto.setName(msgValue);
        dto.setConfig("0");
        dto.setMsg(msgValue);

        resultList.add(dto);

        invoice.put("errorLevel", "0");
        invoice.put("validateMessage", VerifyService.getResultMsg(resultList));
        invoice.put("verifyResult", resultList);
        invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));

        invoiceJson.put(serialNo, invoice);
    }

    /**
     * Removes the first result whose message contains the key and recomputes the level as the
     * lowest config left, starting from 3. Example: configs "2" and "1" remaining give "1"; none
     * remaining give "3". If no result matches, the record is left untouched.
     */
    private void clearVerifyMsg(JSONObject invoiceJson, String serialNo, JSONObject invoice, String msgKey) {
        // 清理之前的“多扫或错扫”、“重复报销”等错误提示
        List<VerifyResultDto> verifyList = JSON.parseArray(JSON.toJSONString(invoice.get("verifyResult")), VerifyResultDto.class);
        if (CollectionUtils.isEmpty(verifyList)) {
            return;
        }

        boolean haveError = false;
        for (Iterator<VerifyResultDto> iterator = verifyList.iterator(); iterator.hasNext(); ) {
            VerifyResultDto dto = iterator.next();
            String msg = dto.getMsg();
            if (StringUtils.isNotEmpty(msg) && msg.indexOf(msgKey) != -1) {
                haveError = true;
                iterator.remove();
                break;
            }
        }

        if (!haveError) {
            return;
        }

        String level = "3";
        for (VerifyResultDto dto : verifyList) {
            if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
                level = dto.getConfig();
            }
        }

        invoice.put("errorLevel", level);
        invoice.put("validateMessage", VerifyService.getResultMsg(verifyList));
        invoice.put("verifyResult", verifyList);
        invoice.put("validateMessage_html", VerifyService.getResultMsgHtml(verifyList));
        invoiceJson.put(serialNo, invoice);
    }

    /**
     * Saves the group and marks its invoices as signed. Attachments are saved first; an existing
     * related expense (resource other than "6") gets only its cover and attachment relations
     * saved, otherwise the whole expense is saved and each invoice reads back its expense fields
     * from the invoice table. Invoices whose isStorage is not "0" are then marked and signed in
     * one call.
     */
    private void beginSignInvoice(JSONObject invoiceJson, ExpenseDTO expenseDTO, boolean expenseRelationExitst, String resource) {
        attachSaveService.save(expenseDTO);
        expenseDTO.setDeleteAttachRelation(true);
        if (expenseRelationExitst && !"6".equals(resource)) {
            expenseService.saveCoverAndAttachmentRelation(expenseDTO);
        } else {
            expenseService.save(expenseDTO);
            // 回填发票的报销单号、报销状态及发票信息
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                // The read-back uses the current tenant and the serial number, so the cached
                // record shows the values written by the save.
                QFilter qFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
                String serialNo = expenseInvoiceDTO.getSerialNo();
                qFilter.and("serial_no", "=", serialNo);
                DynamicObject invoiceMain = invoiceQueryService.queryOne("expense_num, expense_status, invoice_info", qFilter);

                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                invoice.put("expenseNum", invoiceMain.get("expense_num"));
                invoice.put("expenseStatus", invoiceMain.get("expense_status"));
                invoice.put("invoice_info", invoiceMain.get("invoice_info"));
                invoiceJson.put(serialNo, invoice);
            }
        }

        List<String> serialNosList = new ArrayList<>(2);
        for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
            String serialNo = expenseInvoiceDTO.getSerialNo();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            // Invoices with isStorage "0" are left out of marking and signing, so their group
            // later keeps its rows on screen.
            if (StringUtils.isNotEmpty(serialNo) && !"0".equals(invoice.getString("isStorage"))) {
                serialNosList.add(serialNo);
                logger.info("刷新签收状态的发票号码：[{}]", invoice.getString("invoiceNo"));

                String invoice_info = invoice.getString("invoice_info");
                // 将 or_0 标记改为 or_1，没有 or_1 时补上
                if (invoice_info.indexOf("or_0") != -1) {
                    // The or_1 token is what removeSignedRow checks. Example: "ch_2,or_0," becomes
                    // "ch_2,or_1,", and "ch_2," becomes "ch_2,or_1,".
                    invoice_info = invoice_info.replace("or_0", "or_1");
                } else if (invoice_info.indexOf("or_1") == -1) {
                    invoice_info = invoice_info + "or_1,";
                }
                invoice.put("invoice_info", invoice_info);

                // The record is marked as signed and deleted in the local cache, and the matching
                // unchecked record's delete status is updated.
                invoice.put("originalState", "1");
                invoice.put("delete", "1");

                VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck");
                invoiceJson.put(serialNo, invoice);

            }
        }

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));


        logger.info("循环签收发票的数量是：[{}]", serialNosList.size());
        if (CollectionUtils.isEmpty(serialNosList)) {
            return;
        }

        // 签收
        boolean signResult = invoiceCollectService.signInvoice(serialNosList, "1");

        // 签收成功后回调
        if (signResult) {
            // The callback runs only after a successful sign of the whole list.
            ExpenseCallBackService.signInvoiceBatch(serialNosList, "1");
        }
    }

    /**
     * 多扫重扫校验
     */
    private boolean validateInvoice(int[] selectRows, JSONObject invoiceJson, Map<String, List<String>> expenseAndInvoiceMap, Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap) {
        // Turns the selected rows, in the order getSelectRows returns them, into ExpenseDTOs. Each
        // cover opens a new DTO keyed by its serial number; later invoices and attachments join
        // the most recent selected cover, and rows before any selected cover are dropped. Returns
        // true after showing a message when two covers share a number, an item does not belong to
        // its cover, or no cover is selected.
        Set<String> expenseNumSet = new HashSet<>(selectRows.length);
        logger.info("validateInvoice:{}", invoiceJson);
        String expenseNum = null;
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", rowIndex);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                // 发票或附件序号
                String serialNo = dynamicObject.getString("serial_no");
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                // 校验图片类型
                if ("cover".equals(dynamicObject.getString("image_type"))) {
                    //封面
                    String ducExpenseNum = dynamicObject.getString("expense_num");
                    // Two selected covers with the same expense number abort the whole sign; two
                    // blank numbers also collide.
                    if (!expenseNumSet.add(ducExpenseNum)) {
                        this.getView().showTipNotification("单据号不能重复", 3000);
                        return true;
                    }
                    // 封面序号
                    expenseNum = serialNo;
                    // 序号和单据号映射
                    expenseSerialNoMap.put(serialNo, ducExpenseNum);
                    // 单据对象
                    ExpenseDTO expenseDTO = new ExpenseDTO();
                    // The expense id starts as the expense number; validateSign replaces it with
                    // the stored id when the expense already exists.
                    expenseDTO.setExpenseId(ducExpenseNum);
                    expenseDTO.setExpenseNum(ducExpenseNum);
                    expenseDTO.setResource("6");
                    expenseDTO.setStatus("60");
                    expenseDTO.setOrgId(RequestContext.get().getOrgId());
                    expenseDTO.setBillUser(RequestContext.get().getUserId());
                    expenseDTO.setInvoiceList(new ArrayList<>(2));
                    expenseDTO.setAttachDTOList(new ArrayList<>(2));
                    expenseDTO.setRowIndex(rowIndex);
                    if (!ObjectUtils.isEmpty(invoice)) {// 非空封面
                        ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
                        // The cover file comes from the first non-empty of four URL fields; a
                        // cover with no cached record gets no cover list.
                        String localUrl = invoice.getString("downloadUrl");
                        if (StringUtils.isEmpty(localUrl)) {
                            localUrl = invoice.getString("attach_url");
                        }
                        if (StringUtils.isEmpty(localUrl)) {
                            localUrl = invoice.getString("snapshotUrl");
                        }
                        if (StringUtils.isEmpty(localUrl)) {
                            localUrl = invoice.getString("snapshot_url");
                        }
                        String type = FileUtils.getFileType(localUrl);
                        // An extension equal to pdf in any letter case gives file type 1, anything
                        // else 2.
                        if ("pdf".equalsIgnoreCase(type)) {
                            expenseCoverDTO.setFileType(1);//pdf
                        } else {
                            expenseCoverDTO.setFileType(2);//图片
                        }
                        expenseCoverDTO.setLocalUrl(localUrl);
                        List<ExpenseCoverDTO> coverDTOList = new ArrayList<>(1);
                        coverDTOList.add(expenseCoverDTO);
                        expenseDTO.setCoverDTOList(coverDTOList);
                    }
                    expenseDTOMap.put(expenseNum, expenseDTO);
                } else if ("invoice".equals(dynamicObject.getString("image_type"))) {//发票
                    // Items are checked against the grid grouping, so an item selected under the
                    // wrong cover aborts the sign.
                    List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                    if (invoiceAndAttach != null) {
                        if (!invoiceAndAttach.contains(serialNo)) {
                            this.getView().showTipNotification("该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫", 3000);
                            return true;
                        }
                    }
                    ExpenseInvoiceDTO expenseInvoiceDTO = new ExpenseInvoiceDTO();
                    expenseInvoiceDTO.setSerialNo(serialNo);
                    expenseInvoiceDTO.setRowIndex(rowIndex);
                    ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                    // With no selected cover yet, the item has no DTO and is left out silently.
                    if (expenseDTO != null) {
                        expenseDTO.getInvoiceList().add(expenseInvoiceDTO);
                    }
                } else {//附件
                    List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                    if (invoiceAndAttach != null) {
                        if (!invoiceAndAttach.contains(serialNo)) {
                            this.getView().showTipNotification("该单据前端业务人员没有采集该附件，不能做签收操作，请检查是否多扫或错扫", 3000);
                            return true;
                        }
                    }
                    ExpenseAttachDTO expenseAttachDTO = new ExpenseAttachDTO();
                    // Attachment name, URL, remark and id come from the cached record, which must
                    // exist for every selected attachment row.
                    expenseAttachDTO.setAttachType("2");// 单据附件2
                    expenseAttachDTO.setAttachName(invoice.getString("fileName"));
                    expenseAttachDTO.setAttachUrl(invoice.getString("snapshotUrl"));
                    expenseAttachDTO.setAttachRemark(invoice.getString("attachRemark"));
                    expenseAttachDTO.setRelationType("1");
                    expenseAttachDTO.setSerialNo(serialNo);
                    expenseAttachDTO.setRowIndex(rowIndex);
                    expenseAttachDTO.setAttachId(invoice.getString("id"));
                    ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                    if (expenseDTO != null) {
                        expenseDTO.getAttachDTOList().add(expenseAttachDTO);
                    }
                }
            }
        }
        // Only the last cover serial is checked, so the sign aborts only when no cover was
        // selected at all.
        if (StringUtils.isEmpty(expenseNum)) {
            this.getView().showTipNotification("签收失败，未勾选发票对应的单据封面", 3000);
            return true;
        }
        return false;
    }

    private void removeSignedRow(Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap, Set<String> failExpenseSerialNoSet) {
        // 需要删除的行
        List<Integer> rowIndexs = new ArrayList<>(2);
        // Collects the rows of every document that passed and whose invoices all carry the or_1
        // token, cover row first and then its invoices and attachments, and removes them through
        // batchDeleteRow; a document with only attachments qualifies since it has no invoice to
        // check.
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (invoiceJson == null) {
            return;
        }
        Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ExpenseDTO> entry = it.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            if (!StringUtils.isEmpty(expenseNumTemp) && !failExpenseSerialNoSet.contains(expenseSerialNo) && (!CollectionUtils.isEmpty(expenseDTO.getInvoiceList()) || !CollectionUtils.isEmpty(expenseDTO.getAttachDTOList()))) {
                boolean haveUnSign = false;
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    String serialNo = expenseInvoiceDTO.getSerialNo();
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    String invoice_info = invoice.getString("invoice_info");
                    if (invoice_info.indexOf("or_1") == -1) {
                        haveUnSign = true;
                        break;
                    }
                }
                if (!haveUnSign) {
                    rowIndexs.add(expenseDTO.getRowIndex());
                    for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                        rowIndexs.add(expenseInvoiceDTO.getRowIndex());
                    }
                    for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
                        rowIndexs.add(expenseAttachDTO.getRowIndex());
                    }
                }
            }
        }
        logger.info("需要移除的行：{}", rowIndexs);
        // The list starts with the first removed cover row, which batchDeleteRow treats as the
        // first selected row.
        int[] selectRows = rowIndexs.stream().mapToInt(Integer::intValue).toArray();
        if (ArrayUtils.isEmpty(selectRows)) {
            logger.info("没有需要移除的行");
            refreshInvoiceGrid(null);
            return;
        }
        batchDeleteRow(selectRows, invoiceJson);
    }

    // 删除发票
    private void deleteRow() {
        // 选中行
        int index = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
        // 图像主档数据
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
        // Deletes the single current row; nothing happens when the row has no cached record.
        logger.info("删除的索引是：[{}]，行数据是：[{}]", index, dynamicObject);
        // 缓存中的详细信息
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        String serialNo = dynamicObject.getString("serial_no");
        // 发票或附件的详细信息
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        logger.info("删除的发票数据是：[{}]", invoice);
        if (ObjectUtils.isEmpty(invoice)) {
            return;
        }
        // 删除行操作
        this.deleteOperate(index, dataJson, serialNo, invoice);
    }

    // 删除发票或附件操作
    private void deleteOperate(int index, JSONObject dataJson, String serialNo, JSONObject invoice) {
        // 序号和发票的顺序缓存
        String cache = this.getPageCache().get("serial_no_index");
        // Removes one record and keeps numbering consistent. Its keys leave the numbering caches
        // (for a cover, also its expense number). A row with rows below sets a range from the next
        // row to the end for sortExpenseInvoice("delete"); the last row instead restores document
        // context from the nearest cover above, and the only row resets everything.
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        // 单据和最大索引缓存
        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
        JSONObject expenseMaxIndex;
        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        } else {
            expenseMaxIndex = new JSONObject();
        }
        String expenseNumber = invoice.getString("expenseNum");
        //若删除的是封面
        if ("cover".equals(invoice.getString("imageType")) && StringUtils.isNotEmpty(expenseNumber)) {
            //移除该单据的最大索引
            expenseMaxIndex.remove(expenseNumber);
            //移除该单据号对应的发票内的所有发票索引
            invoiceSeqCache.remove(expenseNumber);
            //重置最大索引缓存
            this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
        }
        // 将需要删除当前发票的信息从序号缓存中删除
        invoiceSeqCache.remove(serialNo);
        // Written before the range is set because the later pass re-reads serial_no_index from the
        // page cache.
        this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        //分组集合
        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
        //最大行索引
        int maxRowIndex = collection.size() - 1;
        //当前删除的主档或者发票索引
        int selectRow = index;
        logger.info("切入点的索引是：[{}]", selectRow);
        // The range starts after the deleted row because that row stays in the grid until the
        // redraw. Example: rows 0 to 4 with row 2 deleted give the range 3 to 4, and context comes
        // from row 1.
        if (selectRow < maxRowIndex) {//确定重扫起始索引和终止索引，设置到缓存中，走补扫逻辑
            this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow + 1));
            this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow + 1), maxRowIndex);
        } else {
            //直接找到它的上一条单据号不为空的主档，重置最大序号索引为该条
            int preRowIndex = index - 1;
            // Deleting the last row needs no renumbering, only the counters: fileIndex and the
            // current document come from the nearest cover above, and its maximum from the row
            // just above.
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                for (int i = index - 1; i >= 0; i--) {
                    DynamicObject invoiceObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);
                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        noExpenseNum = false;
                        //向上找到最近的一个单据封面，可取它的序号给补扫菜单用
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);
                        //设置该单据的最大序号为它的上一条序号
                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                // With no cover above, the running index continues from the row just above and
                // there is no current document.
                if (noExpenseNum) {
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {//如果他的上一条为空，则重置所有状态
                // Deleting the only row leaves nothing to number from, so all numbering state is
                // reset.
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        }
        // The record leaves the data cache before renumbering so neither the pass nor the redraw
        // sees it.
        dataJson.remove(serialNo);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        //按删除操作重新排序
        this.sortExpenseInvoice("delete");
        // 重新查询表格
        this.getPageCache().remove("rescan_begin_index");
        this.getPageCache().remove("rescan_end_index");
        this.refreshInvoiceGrid(null);
        // Focus moves to the row above the deleted one; deleting row 0 leaves focus unset.
        if (index > 0) {
            TreeEntryGrid entryGrid = this.getView().getControl("treeEntryEntity");
            // focus到被删除的上一行
            entryGrid.focusCell(index - 1, "operationcolumnap");
        }
    }

    // 删除发票或附件顶部按钮操作
    private void operateCustomTable() {
        //获取选中行数组
        TreeEntryGrid grid = this.getView().getControl("treeEntryEntity");
        // Deletes every selected row in one batch, starting from the first selected index.
        int[] selectRows = grid.getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            this.getView().showTipNotification("请勾选进行删除", 3000);
            return;
        }
        // 缓存中的详细信息
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        //批量删除操作
        batchDeleteRow(selectRows, dataJson);
    }

    // 批量删除，只能往上重新计算缓存
    private void batchDeleteRow(int[] selectRows, JSONObject dataJson) {
        // 序号和发票的顺序缓存
        String cache = this.getPageCache().get("serial_no_index");
        // Batch delete. Every row from the first selected one to the end loses its serial_no_index
        // key, not only selected rows, so all of them are renumbered. If the selection is exactly
        // the tail of the grid, only the counters are restored from above; otherwise the rows
        // after the first selected one are renumbered by batchDeleteResetIndex.
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        // 单据和最大索引缓存
        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
        JSONObject expenseMaxIndex;
        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        } else {
            expenseMaxIndex = new JSONObject();
        }
        //分组集合
        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
        //最大行索引
        int maxRowIndex = collection.size() - 1;
        //当前删除的主档索引
        int firstRowIndex = selectRows[0];
        logger.info("删除的起始索引是：[{}]", firstRowIndex);
        // Unselected rows below are purged too, which forces them to new values even if they keep
        // their relative order.
        for (int i = firstRowIndex; i < collection.size(); i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", i);
            String serialNo = dynamicObject.getString("serial_no");
            JSONObject invoice = dataJson.getJSONObject(serialNo);
            if (!ObjectUtils.isEmpty(invoice)) {
                String expenseNumber = invoice.getString("expenseNum");
                //若删除的是主档
                if ("cover".equals(invoice.getString("imageType")) && StringUtils.isNotEmpty(expenseNumber)) {
                    //移除该单据的最大索引
                    expenseMaxIndex.remove(expenseNumber);
                    //移除该单据号对应的发票内的所有发票索引
                    invoiceSeqCache.remove(expenseNumber);
                    //重置最大索引缓存
                    this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                }
                // 将需要删除当前发票的信息从序号缓存中删除
                invoiceSeqCache.remove(serialNo);
                this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
            }
        }
        // Equal counts mean the selection is the whole tail. Example: six rows, first selected 3,
        // three rows selected: 6 - 3 = 3, so no renumbering is needed.
        if (((collection.size() - firstRowIndex) == selectRows.length)) {//直接找到它的上一条单据号不为空的主档，重置最大序号索引为该条
            int preRowIndex = firstRowIndex - 1;
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                for (int i = preRowIndex; i >= 0; i--) {
                    DynamicObject invoiceObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);
                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        noExpenseNum = false;
                        //向上找到最近的一个单据封面，可取它的序号给补扫菜单用
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);
                        //设置该单据的最大序号为它的上一条序号
                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                if (noExpenseNum) {
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {//如果前面没有行，则重置所有状态
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        } else {//确定重扫起始索引和终止索引，设置到缓存中，走补扫逻辑
            // The range also covers selected rows below the first one; their records are gone from
            // the data cache by the time batchDeleteResetIndex runs, so it skips them.
            this.getPageCache().put("rescan_begin_index", String.valueOf(firstRowIndex + 1));
            this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("重置索引的起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(firstRowIndex + 1), maxRowIndex);
        }
        // Records are removed only after the grid has been read, because the rows are still needed
        // to find serial numbers.
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
            if (dynamicObject != null) {
                String serialNo = dynamicObject.getString("serial_no");
                dataJson.remove(serialNo);
            }
        }
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        //批量删除后重置索引
        this.batchDeleteResetIndex();
        // 重新查询表格
        this.getPageCache().remove("rescan_begin_index");
        this.getPageCache().remove("rescan_end_index");
        this.refreshInvoiceGrid(null);
        if (firstRowIndex > 0) {
            TreeEntryGrid entryGrid = this.getView().getControl("treeEntryEntity");
            // focus到被删除的上一行
            entryGrid.focusCell(firstRowIndex - 1, "operationcolumnap");
        }
    }

    /**
     * 批量删除后重置后续行的临时序号，并重新生成各行的校验结果
     */
    private void batchDeleteResetIndex() {
        // Variant of sortExpenseInvoice("delete") for batch deletes. Every surviving row in the
        // range gets a new temporary position, whether or not it had one, context comes from the
        // row above the first deleted row, and verify entries are always saved.
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        String rescanBeginIndex = this.getPageCache().get("rescan_begin_index");
        String rescanEndIndex = this.getPageCache().get("rescan_end_index");
        if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
            int beginIndex = Integer.parseInt(rescanBeginIndex);
            int endIndex = Integer.parseInt(rescanEndIndex);
            int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));
            int count = 0;

            // Example: range 3 to 6 with row 4 deleted and no dealCount gives rows 3, 5 and 6 the
            // positions 0, 1 and 2.
            for(int i = beginIndex; i <= endIndex; ++i) {
               DynamicObject dynamicObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(i);
                String serialNo = dynamicObject.getString("serial_no");
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if (!ObjectUtils.isEmpty(invoice)) {
                    invoice.remove("fileIndex");
                    invoice.put("tempFileIndex", imagesNum + count);
                    invoice.put("reorderFlag", "1");
                    logger.info("删除之后后面行的重置临时索引是：[{}]", (imagesNum + count));
                    ++count;
                    invoiceJson.put(serialNo, invoice);
                    logger.info("删除之后后面行的流水号是：[{}]", serialNo);
                }
            }

            // The range begins one row after the first deleted row, so two rows up is the row just
            // above the deleted block.
            int preRowIndex = beginIndex - 2;
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject =  (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                JSONObject expenseMaxIndex = new JSONObject();

                for(int i = preRowIndex; i >= 0; --i) {
                    DynamicObject dynamicObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serialNo = dynamicObject.getString("serial_no");
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    if (!ObjectUtils.isEmpty(invoice)) {
                        String imageType = invoice.getString("imageType");
                        String expenseNum = invoice.getString("expenseNum");
                        if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                            noExpenseNum = false;
                            String fileIndex = invoice.getString("fileIndex");
                            this.getPageCache().put("fileIndex", fileIndex);
                            this.getPageCache().put("collect_expenseNum", expenseNum);
                            String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                            expenseMaxIndex.clear();
                            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                            }

                            expenseMaxIndex.put(expenseNum, preInvoice.getString("fileIndex"));
                            this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            break;
                        }
                    }
                }

                if (noExpenseNum) {
                    String fileIndex = preInvoice.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {
                InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        }

        // Same placement as the second pass of sortExpenseInvoice: records with a temporary
        // position are placed in ascending order and get fresh verify entries.
        Map<Integer, String> seqMap = new HashMap(invoiceJson.entrySet().size());
        Iterator entryIterator = invoiceJson.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)entryIterator.next();
            JSONObject obj = (JSONObject)entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("tempFileIndex"))) {
                seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
                logger.info("删除之后后面行的临时序号：[{}]，流水号：[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
            }
        }

        Map<Integer, String> sortMap = (Map)seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        logger.info("删除之后后面行的临时排序是[{}]", sortMap);
        Iterator iter = sortMap.entrySet().iterator();

        while(iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry)iter.next();
            String serialNo = (String)entry.getValue();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            String reorderFlag = invoice.getString("reorderFlag");
            if (StringUtils.isNotEmpty(reorderFlag)) {
                this.afterReorder(serialNo, invoice);
            } else {
                this.afterScanner(serialNo, invoice);
            }

            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = new JSONObject();
            JSONObject invoiceVerify = new JSONObject(4);
            invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
            invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
            invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
            invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
            verify.put("invoice", invoiceVerify);
            JSONObject expenseVerify = new JSONObject(4);
            String expenseNumber = invoice.getString("expenseNum");
            List resultList;
            if (StringUtils.isEmpty(expenseNumber)) {
                resultList = new ArrayList(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName("业务单据编号缺失，请编辑补全");
                dto.setConfig("0");
                dto.setMsg("业务单据编号缺失，请编辑补全");
                resultList.add(dto);
                expenseVerify.put("errorLevel", "0");
                expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                expenseVerify.put("verifyResult", resultList);
                expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", expenseVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
                }
            } else {
                expenseVerify.put("errorLevel", "3");
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }

            verify.put("cover", expenseVerify);
            JSONObject attachVerify = new JSONObject(4);
            String fileName = invoice.getString("fileName");
            if (StringUtils.isEmpty(fileName)) {
                resultList = new ArrayList(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName("附件名称缺失，请编辑补全");
                dto.setConfig("0");
                dto.setMsg("附件名称缺失，请编辑补全");
                resultList.add(dto);
                attachVerify.put("errorLevel", "0");
                attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                attachVerify.put("verifyResult", resultList);
                attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if ("attachment".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", attachVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                }
            } else {
                attachVerify.put("errorLevel", "3");
                if ("attachment".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }

            verify.put("attachment", attachVerify);
            invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
            invoice.remove("reorderFlag");
            invoiceJson.put(invoice.getString("serialNo"), invoice);
        }

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    /**
     * Deletes the stored invoice by serial number through the collect service and shows a tip when
     * the service reports failure.
     */
    private void extracted(String serialNo) {
        boolean delResult = this.invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification("删除失败!", 3000);
        }

    }

    /**
     * The progress dialog opens only for users with the upload permission; without it afterUpload
     * rejects the upload.
     */
    public void beforeUpload(BeforeUploadEvent evt) {
        if (checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            this.progressBarVisible(Boolean.TRUE, null);
        }
    }

    /**
     * Builds the recognition parameters once per page and caches them as JSON under customParam:
     * the plugin marker, the current org, the org's tax number and name as one-element lists, and
     * the billType passed to the form. Later calls return the cached copy even if the org changes.
     */
    private Map<String, Object> getCustomParam() {
        JSONObject json;
        if (this.getView().getPageCache().get("customParam") != null) {
            json = JSON.parseObject(this.getView().getPageCache().get("customParam"));
        } else {
            Long orgId = RequestContext.get().getOrgId();
            Map<String, String> companyInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
            json = new JSONObject();
            json.put("resourcePlugin", "sign_by_expense");
            json.put("orgId", orgId);
            if (companyInfo != null && !companyInfo.isEmpty()) {
                List<String> taxList = new ArrayList(1);
                List<String> nameList = new ArrayList(1);
                taxList.add(companyInfo.get("taxNo"));
                nameList.add(companyInfo.get("name"));
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                String billType = (String)customParams.get("billType");
                json.put("billType", billType);
            }

            this.getView().getPageCache().put("customParam", json.toJSONString());
        }

       logger.info("发票签收校验参数：" + json);

        return json;
    }

    /**
     * Without the upload permission the upload fails with a message naming the form caption, or a
     * default caption when it has none. Otherwise the upload counts are cleared and the files go
     * to a background InvoiceCollectTask; process then polls the page cache for its per-URL
     * results.
     */
    public void afterUpload(UploadEvent evt) {
        if (!checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            String caption = this.getView().getFormShowParameter().getCaption();
            throw new KDBizException("无“" + (StringUtils.isEmpty(caption) ? "按单签收" : caption) + "”的“" + RimPermItemEnum.RIM_PC_UPLOAD.getDescription() + "”权限，请联系管理员。");
        } else {
            deleteUploadCountCache();
            Object[] urls = evt.getUrls();
            if (urls.length > 0) {
                StringJoiner taskUrls = new StringJoiner(",");
                List<Map<String, String>> fileUrls = new ArrayList(urls.length);

                int i = 0;
               int size = urls.length;
                for(; i < size; ++i) {
                    String url = urls[i].toString();
                    Map<String, String> map = new HashMap(2);
                    map.put("url", url);
                    fileUrls.add(map);
                    taskUrls.add(url);
                }

                // Upload stays disabled until process finds every URL handled and enables it
                // again.
                this.getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
                this.getPageCache().put("taskUrls", taskUrls.toString());
                this.progressBarVisible(Boolean.TRUE, new String[]{"进行中..."});
                this.getPageCache().put("startprogress", "true");
                JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                InvoiceCollectTask collectTask = new InvoiceCollectTask(RequestContext.get(), this.getView().getPageId(), fileUrls, businessParam);
                // taskUrls is the comma-joined list process works through; startprogress tells
                // process that an upload is running.
                ThreadPools.executeOnce("SignCollectorProgressPool", collectTask);
            }

        }
    }

    /**
     * True only when the platform check returns exactly 1 for the current user, org, the view's
     * entity and its application.
     */
    public boolean checkPermission(RimPermItemEnum permItemEnum, String metadataId) {
        String entityId = PermissionUtils.getEntityIdByView(this.getView());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        boolean havePermission = true;
        RequestContext requestContext = RequestContext.get();
        int permission = PermissionServiceHelper.checkPermission(Long.parseLong(requestContext.getUserId()), requestContext.getOrgId(), appId, entityId, permItemEnum.getPermId());
        if (permission != 1) {
            havePermission = false;
        }

        return havePermission;
    }

    /**
     * Built once per page and cached under businessParam, so later calls return the cached object
     * and collect_type keeps the value passed on the first call.
     */
    private JSONObject getBusinessParam(String collectType) {
        JSONObject businessParam = new JSONObject();
        if (this.getView().getPageCache().get("businessParam") != null) {
            businessParam = JSON.parseObject(this.getView().getPageCache().get("businessParam"));
        } else {
            RequestContext request = RequestContext.get();
            businessParam.put("collect_type", collectType);
            businessParam.put("resource", "收票管理");
            businessParam.put("isAdmin", PermissionUtils.checkPermission(request.getUserId(), request.getOrgId(), this.getView(), "1PAFGP5MO1NU"));
            String state = RimConfigUtils.getConfig("original_state");
            if ("1".equals(state)) {
                businessParam.put("originalState", "1");
            }

            businessParam.put("resourcePlugin", "sign_by_expense");
            this.getView().getPageCache().put("businessParam", businessParam.toJSONString());
        }

        logger.info("发票签收采集参数:" + businessParam);
        return businessParam;
    }

    /**
     * Opens a modal form with a title; a close callback is attached only when an id is given, so
     * only then does closedCallBack hear about it.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }

        return showParameter;
    }

    /**
     * Dispatches events posted by the scanner and progress controls: scanner failures and upload
     * completion start scannerProcess, each scanned file is recognised, dialog ticks go to
     * process, and a click on a row's check icon opens the message popup.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // scannerProcess runs only when ScannerService says the failure should end the scan.
        if ("scanner_fail".equals(e.getEventName())) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            logger.info("扫描仪上传成功：" + eventArgs);
            //上传文件结束开始识别
            if (!ScannerService.uploadFinish(eventArgs)) {
                // The number of images scanned is stored so scannerProcess can tell when every
                // file has a result.
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String imagesNum = data.getString("imagesNum");
                getPageCache().put("imagesNum", imagesNum);
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_success".equals(e.getEventName())) {
            logger.info("扫描仪：" + eventArgs);
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            int index = data.getIntValue("index");

            // The file name is mapped to its scan position; scannerProcess reads this mapping to
            // give each recognised record its tempFileIndex.
            JSONObject invoiceSeqJson = InvoiceCollectPluginService.getInvoiceSeqCache(this.getView().getPageId());
            invoiceSeqJson.put(name, index);
            InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), invoiceSeqJson.toJSONString());

            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
            ScannerService.recognitionInvoice("collect", getView().getPageId(), url, name, businessParam, null);
        } else if ("dialog".equals(e.getEventName())) {
            process(eventArgs);
        }
        // 点击合规性校验，弹出校验提示框
        else if ("show_verify_html".equals(e.getEventName()) && StringUtils.isNotEmpty(eventArgs)) {
            // The event argument is the grid row index; a row without a message has nothing to
            // show.
            int index = Integer.parseInt(eventArgs);
            DynamicObject dynamicObject = getModel().getEntryRowEntity("treeEntryEntity", index);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                return;
            }
            String serial_no = dynamicObject.getString("serial_no");
            logger.info("合规性校验提示索引：[{}]的临时索引是：[{}]", serial_no, index);

            // 获取缓存数据
            JSONObject invoiceDataCache = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
            JSONObject invoiceData = invoiceDataCache.getJSONObject(serial_no);
            logger.info("缓存的发票信息：[{}]", invoiceData);
            String validateMessage_html = invoiceData.getString("validateMessage_html");

            if (StringUtils.isEmpty(validateMessage_html)) {
                return;
            }
            // 获取查验结果集合
            Object verifyResult = invoiceData.get("verifyResult");
            // Counts extra text lines at about 21 characters per line: the quotient is floored for
            // each message. Example: a 50-character message gives 50 / 21 = 2.38, so 2.
            int blackListTxt = 0;
            List<VerifyResultDto> verifyResultDtoList = JSON.parseArray(JSON.toJSONString(verifyResult), VerifyResultDto.class);
            if (!CollectionUtils.isEmpty(verifyResultDtoList)) {
                for (VerifyResultDto verifyResultDto : verifyResultDtoList) {
                    String txtMsg = verifyResultDto.getMsg();
                    DecimalFormat df = new DecimalFormat("0.00");
                    String format = df.format(txtMsg.length() / 21F);
                    double v = Double.parseDouble(format);
                    v = Math.floor(v);
                    blackListTxt += (int) v;
                }
            }

            Map<String, Object> params = new HashMap<>(1);
            params.put("validateMessage_html", validateMessage_html);
            params.put("verifyResult", invoiceData.get("verifyResult"));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(false);
            showParameter.setCustomParams(params);
            showParameter.setFormId("rim_inv_verify_info");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            StyleCss style = new StyleCss();
            style.setWidth("300");
            //按div、img、p标签数量及提示文字行数估算弹框高度
            int numdiv = validateMessage_html.length() - validateMessage_html.replaceAll("<div", "").length();
            int numimg = validateMessage_html.length() - validateMessage_html.replaceAll("<img", "").length();
            int nump = validateMessage_html.length() - validateMessage_html.replaceAll("</p>", "").length();
            // Each tag count comes from how much the text shrinks when the tag is removed, divided
            // by the tag length 4. Example: 2 divs, 1 img, 3 paragraphs and 2 extra lines give 30
            // + 22 + 45 + 10 = 107.
            int height =
                    numdiv / 4 * 15 +
                            numimg / 4 * 22 +
                            nump / 4 * 15 + blackListTxt * 5;

            style.setHeight(height + "");
            showParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 扫描仪识别任务
     */
    public void scannerProcess(String type) {
        // Consumes scanner results under a distributed lock named after the page id, so
        // overlapping ticks do not merge the same results twice. Records from finished files are
        // merged and counted; once every scanned image has a result, the records are renumbered,
        // duplicate covers are dropped and the grid is redrawn, and on a dialog tick the user is
        // notified and failures are offered for retry.
        String pageId = this.getView().getPageId();
        try (DLock lock = DLock.create("scannerProcess" + pageId, "刷新卡片锁")) {
            int i = 0;
            String dialogId = "scanner";
            //最多尝试30次获取锁
            while (i < 30) {
                i++;
                // Up to 30 tries of 500 ms each; after the lock is taken, setting the counter to
                // 100 ends the loop, and if the lock is never obtained the call does nothing.
                if (lock.tryLock(500)) {
                    i = 100;
                    // Maps each uploaded file URL to its status: waiting, success or fail.
                    JSONObject cacheFileList = RecognitionCheckTask.queryCacheFile(pageId);
                    try {
                        CustomControl progressBar = getControl("progressBar_customcontrol");
                        DialogService dialogService = new DialogService(progressBar);
                        Set<String> wait = cacheFileList.keySet();
                        Iterator<String> iterator = wait.iterator();
                        int waiting = 0;
                        int fail = 0;
                        int sum = 0;
                        //文件状态：waiting 处理中，success 处理成功，fail 处理失败
                        logger.info("扫描文件总数量：[{}]", wait.size());
                        while (iterator.hasNext()) {
                            String fileUrl = iterator.next();
                            String fileName = cacheFileList.getString(fileUrl);
                            if ("waiting".equals(fileName)) {
                                waiting++;
                            } else if ("success".equals(fileName)) {
                                // Results are removed from the file cache as soon as they are
                                // read, so a later tick does not merge them again.
                                JSONArray recognitionResult = RecognitionCheckTask.queryCacheFileResult(fileUrl);
                                if (!recognitionResult.isEmpty()) {
                                    //清除缓存
                                    RecognitionCheckTask.saveCacheFileResult(fileUrl, null);
                                    JSONObject json = new JSONObject();
                                    int arraySize = recognitionResult.size();
                                    for (int j = 0; j < arraySize; j++) {
                                        //拼接发票对象，执行刷新发票卡片
                                        JSONObject invoice = recognitionResult.getJSONObject(j);
                                        logger.info("扫描仪识别预览发票：" + invoice);
                                        String fileName1 = invoice.getString("fileName");
                                        JSONObject invoiceSeqJson = InvoiceCollectPluginService.getInvoiceSeqCache(getView().getPageId());
                                        logger.info("[{}]扫描仪之后缓存的临时索引是：[{}]", fileName1, invoiceSeqJson);
                                        // The scan position comes from the file-name map filled by
                                        // scanner_success; an unknown name gives 0.
                                        int tempIndex = invoiceSeqJson.getIntValue(fileName1);
                                        invoice.put("tempFileIndex", tempIndex);

                                        String serial_no = invoice.getString("serialNo");
                                        // Records without a serial number get a random one so they
                                        // can be cached and placed.
                                        if (StringUtils.isEmpty(serial_no)) {
                                            serial_no = UUID.randomUUIDZero();
                                            invoice.put("serialNo", serial_no);
                                        }
                                        refreshInvoiceData(invoice);
                                        String scanner_serialNo = getPageCache().get("scanner_serialNo");
                                        json.clear();
                                        if (StringUtils.isNotEmpty(scanner_serialNo)) {
                                            json = JSON.parseObject(scanner_serialNo);
                                        }
                                        // Covers are listed under their barcode and everything
                                        // else under its serial number; sortExpenseInvoice uses
                                        // these keys to tell scanned rows from existing ones.
                                        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                            JSONArray barcode = invoice.getJSONArray("barcode");
                                            if (CollectionUtils.isEmpty(barcode) || StringUtils.isEmpty(barcode.get(0) + "")) {
                                                json.put(serial_no, serial_no);
                                            } else {
                                                json.put(barcode.get(0) + "", serial_no);
                                            }
                                        } else {
                                            json.put(serial_no, serial_no);
                                        }
                                        getPageCache().put("scanner_serialNo", json.toJSONString());
                                        // One scanned image can yield several records, so
                                        // dealCount can exceed imagesNum.
                                        int dealCount = ObjectUtils.isEmpty(getPageCache().get("dealCount")) ? 1 : Integer.parseInt(getPageCache().get("dealCount")) + 1;
                                        getPageCache().put("dealCount", String.valueOf(dealCount));
                                    }
                                    logger.info("处理到目前为止发票数量：[{}]， 扫描文件的数量：[{}]", getPageCache().get("dealCount"), getPageCache().get("imagesNum"));
                                }
                            } else if ("fail".equals(fileName)) {
                                fail++;
                            }
                        }

                        //总文件数量
                        int totalCount = cacheFileList.size();
                        //已处理的发票数量
                        String dealCount = getPageCache().get("dealCount");
                        logger.info("处理数量：[{}]，剩余扫描件数量：[{}]", dealCount, wait.size());
                        //扫描件数量
                        int imagesNum = StringUtils.isNotEmpty(getPageCache().get("imagesNum")) ? Integer.parseInt(getPageCache().get("imagesNum")) : -1;

                        //扫描件全部处理完成
                        boolean isDialog = "dialog".equals(type);
                        // Placement waits for a dialog tick, no waiting files and as many file
                        // entries as images scanned.
                        boolean isTotal = totalCount == imagesNum;
                        boolean status = waiting == 0;
                        if (status && isDialog && isTotal) {
                            // More records than images means some images held several documents,
                            // so positions are compacted before placement.
                            if (StringUtils.isNotEmpty(dealCount) && Integer.parseInt(dealCount) > imagesNum) {
                                logger.info("处理混贴发票");
                                JSONObject invoiceCacheData = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
                                Map<String, Integer> sort = new HashMap<>(invoiceCacheData.entrySet().size());
                                Iterator iterator1 = invoiceCacheData.entrySet().iterator();
                                while (iterator1.hasNext()) {
                                    Map.Entry<String, Object> next = (Map.Entry) iterator1.next();
                                    JSONObject value = (JSONObject) next.getValue();
                                    if (StringUtils.isNotEmpty(value.getString("tempFileIndex"))) {
                                        sort.put(value.getString("serialNo"), value.getInteger("tempFileIndex"));
                                        logger.info("扫描仪识别混贴发票流水号：[{}]，临时序号：[{}]", value.getString("serialNo"), value.getInteger("tempFileIndex"));
                                    }
                                }
                                Map<String, Integer> collect = sort.entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
                                logger.info("扫描仪识别混贴发票的临时排序是[{}]", collect);
                                Iterator<Map.Entry<String, Integer>> iterator2 = collect.entrySet().iterator();

                                // Positions are rewritten as 0, 1, 2… in ascending order of the
                                // old values. Example: 0, 1, 1, 2 become 0, 1, 2, 3, so the
                                // records sharing a position no longer collide.
                                int tempIndex = 0;
                                while (iterator2.hasNext()) {
                                    Map.Entry<String, Integer> next = iterator2.next();
                                    String key = next.getKey();
                                    JSONObject invoiceData = invoiceCacheData.getJSONObject(key);
                                    invoiceData.put("tempFileIndex", tempIndex);
                                    tempIndex++;
                                    invoiceCacheData.put(key, invoiceData);
                                }
                                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceCacheData));
                            }

                            // Scanner placement runs before the scan keys are cleared, because
                            // sortExpenseInvoice reads dealCount, the rescan range and
                            // scanner_serialNo.
                            sortExpenseInvoice("scanner");
                            //清除缓存key
                            getPageCache().remove("dealCount");
                            getPageCache().remove("imagesNum");
                            getPageCache().remove("rescan_begin_index");
                            getPageCache().remove("rescan_end_index");
                            getPageCache().remove("scanner_serialNo");

                            JSONObject invoiceCacheData = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
                            //与上一张报销单条码相同的报销单需删除
                            String expenseNum = "";
                            // A cover whose barcode equals that of the previous cover met in the
                            // data cache's iteration order is removed. Example: covers A, A, B in
                            // that order leave A and B.
                            List<String> delSerialList = new ArrayList<>(1);
                            Iterator iterator1 = invoiceCacheData.entrySet().iterator();
                            while (iterator1.hasNext()) {
                                Map.Entry<String, Object> next = (Map.Entry) iterator1.next();
                                JSONObject value = (JSONObject) next.getValue();
                                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(value.getLong("invoiceType"))) {
                                    JSONArray barcode = value.getJSONArray("barcode");
                                    if (CollectionUtils.isEmpty(barcode) || StringUtils.isEmpty(barcode.get(0) + "")) {
                                        continue;
                                    } else {
                                        String num = barcode.get(0) + "";
                                        if (expenseNum.equals(num)) {
                                            delSerialList.add(value.getString("serialNo"));
                                        }
                                        expenseNum = num;
                                    }
                                }

                            }
                            logger.info("需要删除的流水号集合：[{}]", delSerialList);
                            for (String serialNo : delSerialList) {
                                invoiceCacheData.remove(serialNo);
                            }
                            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceCacheData));
                            // 刷新发票列表
                            refreshInvoiceGrid("recognition_check");

                            // The file-name map is reset after the scan is placed, so the next
                            // scan starts from empty positions.
                            InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                        }

                        //返回提醒
                        if ("dialog".equals(type) && (totalCount == 0 || waiting == 0)) {
                            // The file cache is cleared once all files are done, so the next tick
                            // sees no files.
                            logger.info("scannerProcess2:" + totalCount + type + waiting + cacheFileList);
                            if (totalCount > 0) {
                                //清除缓存
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            // Failed files are offered in the retry form with their name taken
                            // from the URL; successes come back through retryCallback.
                            if (fail > 0) {
                                Set<String> wait2 = cacheFileList.keySet();
                                Iterator<String> iterator2 = wait2.iterator();
                                //记录处理失败的文件列表
                                JSONArray downArray = new JSONArray();
                                while (iterator2.hasNext()) {
                                    String fileUrl = iterator2.next();
                                    String fileName = cacheFileList.getString(fileUrl);
                                    if ("fail".equals(fileName)) {
                                        JSONObject failJson = new JSONObject();
                                        failJson.put("fileUrl", fileUrl);
                                        failJson.put("fileName", fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length()));
                                        failJson.put("failDescription", "处理失败");
                                        downArray.add(failJson);
                                    }
                                }
                                //有识别失败的发票，需用户自行选择
                                if (!downArray.isEmpty()) {
                                    Map<String, Object> params = new HashMap<>(4);
                                    //待选择的失败数组
                                    params.put("retryArray", downArray);
                                    //识别用的业务参数
                                    JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                                    params.put("businessParam", businessParam);

                                    FormShowParameter retryParam = newPage("rim_inv_recognition_retry", params, "retryCallback");
                                    retryParam.setCaption("识别失败重试列表");
                                    this.getView().showForm(retryParam);
                                }
                            }
                            if (totalCount > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format("上传%s个文件，处理失败%s个", totalCount, fail), 15000);
                            } else if (totalCount > 0) {
                                this.getView().showSuccessNotification(String.format("上传%s个文件，处理成功%s个", totalCount, totalCount, 15000));
                            }
                            dialogService.hide();
                        } else {
                            //显示加载框
                            String[] content = new String[]{"待处理文件剩余" + waiting + "个",
                                    "正在处理中(" + (totalCount - waiting) + "/" + totalCount + ")"
                            };
                            // While files are still waiting, the dialog shows remaining and done
                            // counts. Example: 10 files with 3 waiting show 3 remaining and 7/10.
                            dialogService.show(dialogId, content, 1000);
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Shows or hides the progress dialog; without descriptions it shows the default in-progress
     * text.
     */
    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        CustomControl progressBar = getControl("progressBar_customcontrol");
        DialogService dialogService = new DialogService(progressBar);
        if (visibleFlag) {
            if (null != descriptionArray) {
                dialogService.show("1", descriptionArray, 500);
            } else {
                dialogService.show("1", new String[]{"进行中..."}, 500);
            }
        } else {
            dialogService.hide();
        }
    }


    /**
     * 识别查验处理
     */
    private void process(String eventArgs) {
        // Dialog ticks whose arguments mention scanner belong to scannerProcess; all others belong
        // to the upload flow.
        if (eventArgs != null && eventArgs.indexOf("scanner") >= 0) {
            scannerProcess("dialog");
        } else {
            String startProgress = getPageCache().get("startprogress");
            // Without an upload in progress the dialog is simply hidden.
            if (StringUtils.isBlank(startProgress)) {
                progressBarVisible(Boolean.FALSE, null);
                return;
            } else {
                int progress = 0;
                String cacheProgress = getPageCache().get("progress");
                RecognitionProgress recognitionProgress = null;
                if (StringUtils.isNotEmpty(cacheProgress)) {
                    logger.info("进度结果：" + cacheProgress);
                    try {
                        recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
                    } catch (Exception e) {
                        getView().showErrorNotification(cacheProgress + "转换对象异常");
                    }
                }
                // 更新进度
                if (recognitionProgress != null) {
                    // Progress comes from the cached RecognitionProgress; a failure to parse it is
                    // reported and treated as progress 0.
                    progress = recognitionProgress.getProgress();
                    String handleUrl = recognitionProgress.getHandleUrl();
                    recognitionProgress.getHandleUrlIndex();
                    int handleUrlSize = recognitionProgress.getHandleUrlSize();
                    handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
                    int unHandleSize = recognitionProgress.getUnHandleSize();
                    int handleSize = recognitionProgress.getHandleSize();
                    if (StringUtils.isNotEmpty(handleUrl)) {
                        String[] descriptionArray =
                            {"待处理文件剩余" + unHandleSize + "个", "正在处理中(" + (handleSize - unHandleSize) + "/" + handleSize + ")"};
                        progressBarVisible(Boolean.TRUE, descriptionArray);
                    }
                }
                // 任务完成,重置参数，解锁按钮
                String taskUrls = getPageCache().get("taskUrls");
                // The upload is finished only when progress reaches 100 and every URL has been
                // consumed.
                if (progress >= 100 && StringUtils.isEmpty(taskUrls)) {
                    // 识别重试
                    if (null != recognitionProgress && null != recognitionProgress.getRecognitionProgressErrors() && recognitionProgress.getRecognitionProgressErrors().size() > 0) {
                        // 取出识别失败记录
                        List<RecognitionProgressError> recognitionProgressErrors = recognitionProgress.getRecognitionProgressErrors();
                        // 移出缓存
                        recognitionProgress.setRecognitionProgressErrors(null);
                        getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
                        JSONArray retryArray = new JSONArray();
                        for (RecognitionProgressError recognitionProgressError : recognitionProgressErrors) {
                            String errUrl = recognitionProgressError.getUrl();
                            String fileName = errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length());
                            // excel识别失败处理
                            if (FileUtils.isExcel(fileName)) {
                                // Spreadsheet failures are shown as notifications and are not
                                // offered for retry.
                                if (!StringUtils.isEmpty(recognitionProgressError.getDescription())) {
                                    getView().showErrorNotification(recognitionProgressError.getDescription());
                                }
                                if (!StringUtils.isEmpty(recognitionProgressError.getTipDescription())) {
                                    getView().showTipNotification(recognitionProgressError.getTipDescription());
                                }
                            } else {
                                JSONObject retryObj = new JSONObject();
                                retryObj.put("fileUrl", errUrl);
                                retryObj.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                                retryObj.put("failDescription", recognitionProgressError.getDescription());
                                retryArray.add(retryObj);
                            }
                        }
                        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                        Map<String, Object> customParams = new HashMap<>(4);
                        customParams.put("retryArray", retryArray);
                        customParams.put("businessParam", businessParam);
                        FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
                        showParameter.setCaption("识别失败重试列表");
                        if (!CollectionUtils.isEmpty(retryArray)) {
                            getView().showForm(showParameter);
                        }
                    }
                    logger.info("台账发票采集:识别查验结果处理完毕：" + JSONObject.toJSONString(recognitionProgress));
                    getPageCache().remove("progress");
                    getPageCache().remove("taskUrls");
                    getView().setEnable(Boolean.TRUE, new String[]{"btn_upload"});
                    // The counts come from the last redraw and are shown once, then cleared.
                    showUploadCount();
                    progressBarVisible(Boolean.FALSE, null);
                    // 失败发票提示
                    String failedInvoiceStr = getPageCache().get("failed_invoice");
                    if (StringUtils.isNotEmpty(failedInvoiceStr)) {
                        FormShowParameter failedListForm = new FormShowParameter();
                        failedListForm.setFormId("rim_inv_import_fail");
                        failedListForm.setCustomParam("invoiceFailedList", failedInvoiceStr);
                        failedListForm.getOpenStyle().setShowType(ShowType.Modal);
                        getView().showForm(failedListForm);
                        getPageCache().remove("failed_invoice");
                    }
                }
                // 实时识别查验处理
                if (StringUtils.isNotEmpty(taskUrls)) {
                    // Each tick consumes at most one result page per URL, so the grid fills in
                    // page by page while recognition continues.
                    String[] urls = taskUrls.split(",");
                    int size = urls.length;
                    for (int i = 0; i < size; i++) {
                        String url = urls[i];
                        // 打开返回的结果文件
                        String resultFile = getPageCache().get("exportResult_" + url);
                        if (StringUtils.isNotEmpty(resultFile)) {
                            getView().openUrl(resultFile);
                            getView().getPageCache().remove("exportResult_" + url);
                        }
                        // 文件名
                        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                        // 待处理的个数
                        String taskResultSize = getPageCache().get("task_" + url);
                        if (StringUtils.isNotEmpty(taskResultSize)) {
                            int consumeSize = Integer.parseInt(taskResultSize);
                            // 待消费的索引
                            int taskIndex = 1;
                            // The next page to consume, starting at 1.
                            String taskHandleIndex = getPageCache().get("task_handle_" + url);
                            if (StringUtils.isNotEmpty(taskHandleIndex)) {
                                taskIndex = Integer.parseInt(taskHandleIndex);
                            }
                            JSONArray invoiceArray = new JSONArray();
                            String taskResult = getPageCache().get("task_" + url + "_" + taskIndex);
                            String failedResult = getPageCache().get("failed_task_" + url + "_" + taskIndex);
                            logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验处理中:" + taskResult);
                            if (StringUtils.isNotEmpty(taskResult)) {
                                invoiceArray = JSON.parseArray(taskResult);
                                logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理开始：" + invoiceArray);
                                getPageCache().remove("task_" + url + "_" + taskIndex);
                                getPageCache().put("task_handle_" + url, taskIndex + 1 + "");
                            }
                            JSONArray invoiceFailedResultArray = null;
                            // Failed records from this page are added to the failed_invoice list,
                            // which is shown once the whole upload finishes.
                            if (StringUtils.isNotEmpty(failedResult)) {
                                invoiceFailedResultArray = JSONArray.parseArray(failedResult);
                                String cachedFailedInvoice = getPageCache().get("failed_invoice");
                                JSONArray cachedFailedInvoiceArray = null;
                                if (StringUtils.isNotEmpty(cachedFailedInvoice)) {
                                    cachedFailedInvoiceArray = JSONArray.parseArray(cachedFailedInvoice);
                                    invoiceFailedResultArray.addAll(cachedFailedInvoiceArray);
                                }
                                getPageCache().put("failed_invoice", invoiceFailedResultArray.toJSONString());
                            }
                            // Each record is recounted by its position within this page, merged
                            // and then the grid is redrawn once.
                            if (!CollectionUtils.isEmpty(invoiceArray)) {
                                int invoiceSize = invoiceArray.size();
                                for (int invoiceIdx = 0; invoiceIdx < invoiceSize; invoiceIdx++) {
                                    JSONObject inv = invoiceArray.getJSONObject(invoiceIdx);
                                    inv.put("invoiceMessage", inv.getString("invoice_info"));
                                    logger.info("发票索引是[{}]", inv.getString("fileIndex"));
                                    recountFileIndex(invoiceIdx, inv);
                                    refreshInvoiceDate(inv);
                                }
                                refreshInvoiceGrid("recognition_check");
                                logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理完毕:" + invoiceArray);
                            }
                            // A URL is finished on the tick after its last page. Example: two
                            // pages: ticks consume pages 1 and 2, and the third tick sees 3 > 2
                            // and retires the URL.
                            if (consumeSize == 0 || taskIndex > consumeSize) {
                                getPageCache().remove("task_" + url);
                                getPageCache().remove("task_handle_" + url);
                                if (taskUrls.indexOf(',') != -1) {
                                    // 移除处理完的这个文件（处理完的不一定是排在第一的那个）
                                    taskUrls = ("," + taskUrls + ",").replace("," + url + ",", ",").replaceAll("^,|,$", "");
                                    // The commas around the list let any entry be removed.
                                    // Example: removing b from "a,b,c" gives ",a,c," and then
                                    // "a,c".
                                    getPageCache().put("taskUrls", taskUrls);
                                } else {
                                    getPageCache().remove("taskUrls");
                                    getView().setEnable(Boolean.TRUE, new String[]{"btn_upload"});
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the row counts once after recognition when any is not zero, then clears them.
     */
    private void showUploadCount() {
        String cover = getPageCache().get("upload_cover_count");
        String invoice = getPageCache().get("upload_invoice_count");
        String attachment = getPageCache().get("upload_attachment_count");
        cover = Optional.ofNullable(cover).orElse("0");
        invoice = Optional.ofNullable(invoice).orElse("0");
        attachment = Optional.ofNullable(attachment).orElse("0");
        if (!"0".equals(cover) || !"0".equals(invoice) || !"0".equals(attachment)) {
            getView().showSuccessNotification(String.format("识别查验完成，封面%s份，发票%s份，附件%s份。", cover, invoice, attachment), 15000);
            deleteUploadCountCache();
        }
    }

    private void deleteUploadCountCache() {
        getPageCache().remove("upload_invoice_count");
        getPageCache().remove("upload_cover_count");
        getPageCache().remove("upload_attachment_count");
    }

    /**
     * Delegates to the shared service with this page's parameters and the record's position in its
     * result page.
     */
    private void recountFileIndex(int invoiceIndex, JSONObject invoice) {
        logger.info("当前发票在扫描件中的索引是：[{}]", invoiceIndex);
        InvoiceCollectPluginService.recountFileIndex(getView().getPageId(), getCustomParam(), invoiceIndex, invoice);
    }

    /**
     * Dispatches toolbar operations. A plain scan clears counts and scans without a range, so new
     * records are appended. Edit and view open the dialog matching the row type, delete_row
     * removes the current row, invoice_sign_list signs the selection, and invoice_rescan scans
     * into the position after a single selected row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("scanner".equals(operateKey)) {
            deleteUploadCountCache();
            this.getPageCache().remove("invoice_rescan");
            CustomControl scannerControl = (CustomControl)this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
        } else if (Arrays.asList("select_edit", "select_view").contains(operateKey)) {
            int index = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                return;
            }
            String serialNo = dynamicObject.getString("serial_no");
            String imageType = dynamicObject.getString("image_type");
            if ("cover".equals(imageType)) {
                this.showExpenseEdit(serialNo);
            } else if ("invoice".equals(imageType)) {
                this.showInvoiceEdit(serialNo);
            } else {
                this.showAttachEdit(serialNo);
            }
        } else if ("delete_row".equals(operateKey)) {
            this.deleteRow();
        } else if ("invoice_sign_list".equals(operateKey)) {
            this.signInvoiceList();
        } else if ("invoice_rescan".equals(operateKey)) {
            // Exactly one row must be selected as insert point; it must not be the last row, or no
            // range is set and the scan is appended.
            TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl("treeEntryEntity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                this.getView().showTipNotification("请勾选补扫插入的一个位置!", 3000);
                return;
            }
            DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
            int maxRowIndex = collection.size() - 1;
            int selectRow = selectRows[0];
            logger.info("切入点的索引是：[{}]", selectRow);
            // Example: six rows with row 2 selected give the range 3 to 5; the new files are
            // placed after row 2.
            if (selectRow < maxRowIndex) {
                this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow + 1));
                this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                logger.info("补扫插入起始索引是：[{}]，终止索引是：[{}]", String.valueOf(selectRow + 1), maxRowIndex);
            }
            CustomControl scannerControl = (CustomControl)this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
        }
    }

    /**
     * Opens the attachment dialog. A sales list is passed as a one-element list for viewing; any
     * other attachment passes its name, extension, remark, URLs and an attachment type derived
     * from the extension.
     */
    private void showAttachEdit(String serialNo) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption("附件预览");
        Map<String, Object> customParams = new HashMap<>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoice = cacheJson.getJSONObject(serialNo);
        setInvoiceFiled(invoice);
        if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
            JSONArray attachInfoList = new JSONArray();
            attachInfoList.add(invoice);
            customParams.put("attachInfoList", attachInfoList);
            customParams.put("viewAttach", "viewAttach");
        } else {
            customParams.put("serialNo", serialNo);
            String fileName = invoice.getString("fileName");
            // The extension is taken from the file name, or from the download URL when the name
            // has none.
            String fileType = FileUtils.getFileType(fileName);
            String url = invoice.getString("downloadUrl");
            if (StringUtils.isBlank(fileType)) {
                fileType = FileUtils.getFileType(url);
            }
            customParams.put("attach_name", fileName);
            customParams.put("file_extension", fileType);
            customParams.put("attach_remark", invoice.getString("attachRemark"));
            customParams.put("upload_date", new Date());
            // A pdf extension in any letter case gives attachment type "1", anything else "2".
            if ("pdf".equalsIgnoreCase(fileType)) {
                customParams.put("attach_type", "1");
            } else {
                customParams.put("attach_type", "2");
            }
            customParams.put("attach_url", invoice.getString("downloadUrl"));
            customParams.put("snapshot_url", invoice.getString("snapshotUrl"));
            customParams.put("attachid", null);
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_attach_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * 打开单据页面
     *
     * @param serialNo 流水号
     */
    private void showExpenseEdit(String serialNo) {
        // Opens the cover dialog; the result returns through closedCallBack to updateExpenseData.
        FormShowParameter param = new FormShowParameter();
        param.setCaption("单据预览");
        Map<String, Object> customParams = new HashMap<>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            // 从基础表查询
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            // A cover missing from the page cache is loaded from stored invoice data by serial
            // number.
            DynamicObject detail = mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        // 设置字段
        this.setInvoiceFiled(invoiceJson);
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        // Editing is allowed only when the expense relation service permits it for this expense
        // number.
        if (expenseRelationService.canEdit(invoiceJson.getString("expenseNum"))) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption("编辑界面");
        }
        customParams.put("resourcePlugin", "sign_by_expense");
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
        // The org id is added to the invoice object already placed in customParams.
        invoiceJson.put("org_id",businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_expense_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_expense_edit");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * 打开发票页面
     *
     * @param serialNo 流水号
     */
    private void showInvoiceEdit(String serialNo) {
        // Opens the invoice dialog; the result returns through closedCallBack to editCallback.
        FormShowParameter param = new FormShowParameter();
        param.setCaption("发票预览");
        Map<String, Object> customParams = new HashMap<>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            // 从基础表查询
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        // 设置字段
        this.setInvoiceFiled(invoiceJson);
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        if (InvoiceCollectPluginService.canEditInvoice(invoiceJson)) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption("发票编辑");
        }
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
        invoiceJson.put("org_id",businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        // The action id differs from the form id, so closedCallBack routes this dialog to
        // editCallback.
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    private void setInvoiceFiled(JSONObject invoiceJson) {
        // 采集类型
        String serialNo = invoiceJson.getString("serialNo");
        // Adds the stored collect type by serial number; a record without one, or with no stored
        // match, is left unchanged.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", ((DynamicObject) collection.get(0)).getString("collect_type"));
        }
    }
}

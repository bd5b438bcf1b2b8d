/*
 * Runs an invoice collection page where users add invoices by file upload, scanner, scan gun or
 * manual entry. Every collected invoice is kept in a page-level JSON cache keyed by serial number,
 * read and written through InvoiceCollectPluginService. An upload starts an InvoiceCollectTask on
 * a thread pool. The client then polls through the "dialog" custom event, and process and
 * loadFileResult pull per-file results out of the page cache. Each invoice goes through
 * refreshInvoiceDate into the check-fail list or the invoice list cache, then refreshCardEntry
 * rebuilds one summary card per invoice type and refreshInvoiceGrid redraws the table for the
 * selected card. Popups and confirms come back through closedCallBack and confirmCallBack, keyed
 * by the callback ids given when they were opened.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectTask;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 发票签收处理类
 */
public class InvoiceCollectPlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    /**
     * logger
     */
    private static Log logger = LogFactory.getLog(InvoiceCollectPlugin.class);
    /**
     * Directory and file names passed to ExcelHelper.downloadTemplate by the two template download
     * items in itemClick.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "发票查验模板.xlsx";
    private static final String TEMPLATE_NAME_2 = "全票池引入模板.xlsx";
    /**
     * View control keys: initFlex is the empty-state panel shown when no card exists, the two
     * toolbars receive item clicks and badges, and toolBarExit is hidden by initView.
     */
    private static final String initFlex = "flex_init";
    private static final String toolBarLeft = "function_toolbar_left";
    private static final String toolBarRight = "function_toolbar_right";
    private static final String toolBarExit = "baritemap2";
    /**
     * Form ids of the modal pages opened through newPage; the callback id passed there decides
     * which branch of closedCallBack handles the data returned on close.
     */
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    private static final String checkFailPage = "rim_inv_collect_checkfail";
    private static final String excelImportResultPage = "rim_collect_import_result";
    private static final String signPage = "rim_inv_collect_sign";
    private static final String enterPage = "rim_inv_collect_enter";
    /**
     * checkFailList and excelImportResult serve both as toolbar item keys in itemClick and as
     * badge targets in refreshToolBarBadgeInfo; the check-fail data itself lives under the
     * separate page cache key checkFailArray.
     */
    private static final String checkFailList = "check_fail_list";
    private static final String excelImportResult = "excel_import_result";
    private static final String customScanner = "custom_scanner";
    private static final String invoiceCard = "invoice_card";
    /**
     * Page cache keys: uploadSeq holds the file-name-to-sequence map written by beforeUpload and
     * read by afterUpload, and upload_itemKey records which upload button was disabled so that
     * finishDialog re-enables that same button.
     */
    private static final String uploadSeq = "upload_seq";
    private static final String upload_itemKey = "upload_itemKey";

    /**
     * Used only in extracted, to delete an invoice from the pool by serial number.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Wires both function toolbars and toolbarap_1 to itemClick, the left toolbar also to
     * beforeUpload and afterUpload, and the invoice card entry to entryRowClick. Without these
     * registrations none of those handlers would fire.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = getControl(toolBarLeft);
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);

        Toolbar functionToolBarRight = getControl(toolBarRight);
        functionToolBarRight.addItemClickListener(this);

        Toolbar toolbarap = getControl("toolbarap_1");
        toolbarap.addItemClickListener(this);

        CardEntry card = (CardEntry) getView().getControl(invoiceCard);
        card.addRowClickListener(this);
    }

    /**
     * Dispatches on the toolbar item key. The three destructive actions only open a Yes/No confirm
     * whose callback id (clearviewCallBack, deleteRow, clearCallBack) is acted on later in
     * confirmCallBack. The other keys open popup forms, start the scanner, download a template or
     * build the sign and unsign lists directly. Unknown keys have no effect.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 清空视图数据不删除发票
        if ("clearview".equals(evt.getItemKey())) {
            // Button captions are keyed by MessageBoxResult value so that the Yes and No buttons
            // read as confirm and cancel.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            getView().showConfirm("清空后数据在当前界面无法查看，是否确认清空？", "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("clearviewCallBack"), btnNameMaps);
        }
        // 删除当前发票
        else if ("del_invoice".equals(evt.getItemKey())) {
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            getView().showConfirm("操作后发票数据将在票池同步删除，是否确认删除？", "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Delete, new ConfirmCallBackListener("deleteRow"), confirmBtnNameMaps);
        }
        // 清空当前类型的发票
        else if ("clear_invoice".equals(evt.getItemKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            getView().showConfirm("清空后数据在当前界面无法查看，是否确认清空？", "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("clearCallBack"), btnNameMaps);
        }
        // 查看失败发票
        else if (checkFailList.equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap<>(1);
            // The fail page receives the current check-fail list as a JSON string; when it closes,
            // checkFailCallback replaces the cached list with whatever that page returns.
            customParams.put("checkFailArray", getPageCache().get("checkFailArray"));
            FormShowParameter showParameter = newPage(checkFailPage, customParams, "checkFailCallback");
            getView().showForm(showParameter);
        }
        // 查看excel文件导入结果
        else if (excelImportResult.equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap<>(1);
            // Opens with empty custom params; on close, importResultCallback only recomputes the
            // toolbar badges.
            FormShowParameter showParameter = newPage(excelImportResultPage, customParams, "importResultCallback");
            getView().showForm(showParameter);
        }
        // 发票签收单
        else if ("invoice_sign_list".equals(evt.getItemKey())) {
            signInvoiceList();
        }
        // 扫描仪
        else if ("scanner".equals(evt.getItemKey())) {
            CustomControl scannerControl = getControl(customScanner);
            // The scanner is driven through the custom control with this page id, and its outcomes
            // come back as scanner_* custom events handled in customEvent.
            ScannerService.scanner(scannerControl, getView().getPageId(), "invoice");
        }
        // 发票手工录入
        else if ("artificial_enter".equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap<>(1);
            // getBusinessParam builds its result once per page and caches it, so the PC_INPUT
            // collect type passed here only takes effect when no earlier action cached the
            // parameters first.
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
            customParams.put("businessParam", businessParam.toJSONString());
            FormShowParameter showParameter = newPage(enterPage, customParams, "enterCallback");
            getView().showForm(showParameter);
        }
        // 扫码枪
        else if ("san_gun".equals(evt.getItemKey())) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_san_gun");
            // Scan-gun results come back to closedCallBack under action id rim_san_gun as a
            // checkResults array.
            param.setCustomParams(getBusinessParam(CollectTypeEnum.PC_SCAN_GUN.getCode()));
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_san_gun");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
        // 下载发票查验模板
        else if ("downloadTemplate_1".equals(evt.getItemKey())) {
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
        }
        // 下载全票池引入模板
        else if ("downloadTemplate_2".equals(evt.getItemKey())) {
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME_2);
        } else if ("invoice_unsign_list".equals(evt.getItemKey()) || "invoice_unsign".equals(evt.getItemKey())) {
            // 反签收
            unSignInvoiceList();
        }
    }

    /**
     * Builds one summary per invoice type from cached invoices that are signed (originalState "1")
     * and whose isStorage is not "0". Each summary holds a count, the total amount at two decimals
     * and a comma-joined serial list. Example: two invoices of one type for 100.00 and 50.5 yield
     * invoiceCount 2, invoiceTotalAmount 150.50 and serialNos "B,A". With nothing eligible a tip
     * appears and nothing opens; otherwise the sign page opens with status "0" and reports back
     * through unSignCallback.
     */
    private void unSignInvoiceList() {
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String serialNo = iterator.next();
                JSONObject invoice = cacheJson.getJSONObject(serialNo);
                String invoiceType = invoice.getString("invoiceType");
                if (StringUtils.isNotEmpty(serialNo)
                        && "1".equals(invoice.getString("originalState"))
                        && !"0".equals(invoice.getString("isStorage"))) {
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    int invoiceCount = 1;
                    // setScale(2) with no rounding mode throws ArithmeticException when the amount
                    // has more than two significant decimal places.
                    BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount")).setScale(2);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
                    // A later invoice of the same type swaps the fresh object for the running
                    // summary and folds its totals in; the new serial is joined ahead of the
                    // earlier ones.
                    if (null != signJsons.get(invoiceType)) {
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount")).setScale(2);
                        invoiceCount += sign.getInteger("invoiceCount");
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
        }
        Iterator<String> iterator = signJsons.keySet().iterator();
        while (iterator.hasNext()) {
            String invoiceType = iterator.next();
            JSONObject signJson = signJsons.getJSONObject(invoiceType);
            signArray.add(signJson);
        }
        // An empty array means no cached invoice passed the filter, including the case where the
        // cache itself is null.
        if (CollectionUtils.isEmpty(signArray)) {
            getView().showTipNotification("无发票可反签收!", 3000);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("signArray", signArray.toJSONString());
        customParams.put("status", "0");
        FormShowParameter showParameter = newPage(signPage, customParams, "unSignCallback");
        showParameter.setCaption("发票反签收");
        getView().showForm(showParameter);
    }

    /**
     * Works like unSignInvoiceList with the opposite filter. Only invoices whose originalState is
     * anything but "1", including a missing value, are grouped. The sign page gets status "1", and
     * the signed serial numbers come back via signCallback.
     */
    private void signInvoiceList() {
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String serialNo = iterator.next();
                JSONObject invoice = cacheJson.getJSONObject(serialNo);
                String invoiceType = invoice.getString("invoiceType");
                if (StringUtils.isNotEmpty(serialNo)
                        && !"1".equals(invoice.getString("originalState"))
                        && !"0".equals(invoice.getString("isStorage"))) {
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    int invoiceCount = 1;
                    BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount")).setScale(2);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
                    if (null != signJsons.get(invoiceType)) {
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount")).setScale(2);
                        invoiceCount += sign.getInteger("invoiceCount");
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
        }
        Iterator<String> iterator = signJsons.keySet().iterator();
        while (iterator.hasNext()) {
            String invoiceType = iterator.next();
            JSONObject signJson = signJsons.getJSONObject(invoiceType);
            signArray.add(signJson);
        }
        if (CollectionUtils.isEmpty(signArray)) {
            getView().showTipNotification("无发票可签收!", 3000);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("signArray", signArray.toJSONString());
        customParams.put("status", "1");
        FormShowParameter showParameter = newPage(signPage, customParams, "signCallback");
        getView().showForm(showParameter);
    }

    /**
     * Acts only when the user pressed Yes, and the callback id tells which confirm closed.
     * clearviewCallBack empties the sales-list cache and resets the page through initView without
     * deleting anything from the pool. clearCallBack and deleteRow only send a command to the
     * custom invoice table; the cache and pool deletions are done by the datagrid_* branches of
     * customEvent.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 清空视图回调
            if ("clearviewCallBack".equals(callBackId)) {
                InvoiceCollectPluginService.setCacheSaleList(getView().getPageId(), null);
                this.initView();
                // Drops the cache of processed invoice serial numbers that the clear branches in
                // this class also reset.
                CacheHelper.remove("collect_invoice_seq_cache");
            }
            // 清空发票
            else if ("clearCallBack".equals(callBackId)) {
                // 通知表格清空数据
                operateCustomTable("clearTable");
                // 清除业务缓存
                CacheHelper.remove("collect_invoice_seq_cache");
            } else if ("downJsScanner".equals(callBackId)) {
                ScannerService.downJsScanner(this);
            }
            // 删除发票
            else if ("deleteRow".equals(callBackId)) {
                operateCustomTable("deleteRow");
            }
        }
    }

    /**
     * Handles datagrid_confirmDelete. The args carry the selected row keys, which are serial
     * numbers in the invoice cache. Each row's invoice is deleted from the pool and removed from
     * the cache, then the cache is written back and the cards are rebuilt. An empty args string or
     * an empty selection only shows a tip.
     */
    private void deleteRows(String rowsParam) {
        if (StringUtils.isEmpty(rowsParam)) {
            getView().showTipNotification("找不到所在需要删除的内容");
            return;
        }
        JSONObject json = JSON.parseObject(rowsParam);
        JSONArray rowsArray = json.getJSONArray("rows");
        String tableId = json.getString("tableId");
        if (CollectionUtils.isEmpty(rowsArray)) {
            getView().showTipNotification("请先选择需要删除的发票", 2000);
            return;
        }
        CustomControl scannerControl = getControl(customScanner);
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson != null) {
            for (int i = 0; i < rowsArray.size(); i++) {
                JSONObject invoice = dataJson.getJSONObject(rowsArray.getString(i));
                this.extracted(invoice.getString("serialNo"));
                dataJson.remove(rowsArray.getString(i));
            }
            InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        }
        this.refreshCardEntry();
    }

    /**
     * Deletes one invoice from the pool by serial number. A failed delete only shows a tip, and
     * callers still remove the entry from the page cache.
     */
    private void extracted(String serialNo) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            getView().showTipNotification("删除失败!", 3000);
        }
    }

    /**
     * Routes the return data of each popup opened with a close callback by its action id. Most
     * branches return early on missing data. Returned invoices then go through verifyById to
     * re-verify and update status, refreshInvoiceDate to file them into the check-fail list or the
     * invoice list, and refreshCardEntry to rebuild the cards. Action ids not listed here, such as
     * rim_view_invoice and rim_expense_list, are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // 修改回显
        if ("editCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData) {
                return;
            }
            logger.info("修改结果：" + SerializationUtils.toJsonString(callBackData));
            this.editCallback(callBackData);
        }
        // 查验失败回显
        else if ("checkFailCallback".equals(closedCallBackEvent.getActionId())) {
            // 原发票列表
            if (null == callBackData || null == callBackData.get("checkFailArray")) {
                return;
            }
            // The returned list replaces the cached one as a whole, so invoices the fail page
            // resolved drop out and the badge count shrinks.
            JSONArray checkFailArray = (JSONArray) callBackData.get("checkFailArray");
            getPageCache().put("checkFailArray", checkFailArray.toJSONString());
            this.refreshToolBarBadgeInfo();

            // Invoices that passed on the fail page are filed again; refreshInvoiceDate would put
            // them back into the fail list if they still fail the check.
            JSONArray successInvoiceArray = (JSONArray) callBackData.get("successInvoiceArray");
            if (CollectionUtils.isEmpty(successInvoiceArray)) {
                return;
            }
            int invoiceSize = successInvoiceArray.size();
            for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                JSONObject invoice = successInvoiceArray.getJSONObject(invoiceIndex);
                this.refreshInvoiceDate(invoice);
            }
            this.refreshCardEntry();
        }
        // 签收回显
        else if ("signCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData || null == callBackData.get("serialNos")) {
                return;
            }
            // serialNos is the comma-joined list built for the sign page; refreshSignStatus marks
            // each cache key found in it.
            String serialNos = (String) callBackData.get("serialNos");
            refreshSignStatus(serialNos);
        }
        // 发票手工录入
        else if ("enterCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            // Manual entry returns one invoice, which is re-verified before filing so that its
            // stored status is current.
            JSONObject invoice = (JSONObject) callBackData.get("invoice");
            this.verifyById(invoice);
            this.refreshInvoiceDate(invoice);
            this.refreshCardEntry();
        }
        // 扫码枪回显
        else if (null != callBackData && "rim_san_gun".equals(closedCallBackEvent.getActionId())) {
            JSONArray checkResults = (JSONArray) callBackData.get("checkResults");
            if (CollectionUtils.isEmpty(checkResults)) {
                return;
            }
            // Unlike the other branches, this one rebuilds the cards after each scanned result
            // rather than once at the end.
            for (int i = 0; i < checkResults.size(); i++) {
                JSONObject checkResult = checkResults.getJSONObject(i);
                this.verifyById(checkResult);
                this.refreshInvoiceDate(checkResult);
                this.refreshCardEntry();
            }
        }
        // 识别发票重试回显
        else if (null != callBackData && "retryCallback".equals(closedCallBackEvent.getActionId())) {
            // successData is read through toString and reparsed, so it is accepted either as a
            // JSON string or as an array object.
            JSONArray successData = JSONArray.parseArray(callBackData.get("successData").toString());
            logger.info("台账发票采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    this.verifyById(invoice);
                    this.refreshInvoiceDate(invoice);
                }
                this.refreshCardEntry();
            }
        }
        // 反签收回显
        else if (null != callBackData && "unSignCallback".equals(closedCallBackEvent.getActionId())) {
            // Unsigning proceeds only when a non-empty serial list came back.
            if (StringUtils.isNotEmpty(MapUtils.getString(callBackData, "serialNos"))) {
                String serialNos = (String) callBackData.get("serialNos");
                refreshUnSignStatus(serialNos);
            }
        } else if ("importResultCallback".equals(closedCallBackEvent.getActionId())) {
            this.refreshToolBarBadgeInfo();
        }
    }

    /**
     * 发票重新校验
     *
     * @param invoice
     */
    private void verifyById(JSONObject invoice) {
        // Re-runs verification for the invoice's mainId through VerifyUtil. Each returned error
        // level is written back as the status for its serial number, with the returned type code
        // mapped to the internal type by getInvoiceTypeByAwsType. A null invoice or one without a
        // mainId is skipped.
        if (invoice == null) {
            return;
        }
        String mainId = invoice.getString("mainId");
        if (StringUtils.isNotEmpty(mainId)) {
            // mainId is held as a string and parsed here; a non-numeric value makes Long.parseLong
            // throw NumberFormatException.
            JSONArray invoiceArray = VerifyUtil.verifyByMainIds(new HashMap(16),
                    Stream.of(Long.parseLong(mainId)).collect(Collectors.toList()), null, true);
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject info = invoiceArray.getJSONObject(i);
                String level = info.getString("errorLevel");
                String serialNo = info.getString("serialNo");
                VerifyUtil.updateDataStatus(level, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(info.getString("invoiceType")), Boolean.TRUE);
            }
        }
    }

    /**
     * 人工编辑发票
     *
     * @param returnData
     */
    private void editCallback(Map<String, Object> returnData) {
        // Applies the invoice returned by the edit page. It replaces the cached entry and keeps
        // the old entry's upload sequence, so ordering by upload time still holds. The old key is
        // removed when editing changed the serial number. Afterwards the serial relation and the
        // invoice list cache for this mainId are refreshed and the cards rebuilt. A missing cache
        // starts from an empty object.
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        // 保留原发票的上传序号
        JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
        if (oldInvoice != null) {
            // Only a non-negative sequence is carried over onto the edited invoice.
            Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
            if (uploadSeq >= 0) {
                invoice.put("uploadSeq", uploadSeq);
            }
        }
        // The put comes before the remove, so an unchanged serial number simply overwrites its own
        // entry and is not removed.
        dataJson.put(newSerialNo, invoice);
        // 判断是否替换序号
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        Long mainId = invoice.getLong("mainId");
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        // 刷新发票列表缓存
        InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), getCustomParam(), Stream.of(mainId).collect(Collectors.toList()),
                null, null, Boolean.TRUE, Boolean.TRUE);
        // 刷新卡片
        this.refreshCardEntry();
    }

    /**
     * Shows the progress bar and gives each file about to upload a sequence equal to the current
     * time in milliseconds plus its position, so afterUpload can restore the selection order.
     * Example: three files picked at time T get T, T+1 and T+2. The map is keyed by file name, so
     * of two files with the same name only the later sequence survives.
     */
    public void beforeUpload(BeforeUploadEvent evt) {
        this.progressBarVisible(Boolean.TRUE, null);
        // 按上传时间为文件生成序号
        long currentTimestamp = new Date().getTime();
        if (!CollectionUtils.isEmpty(evt.getAttachInfos())) {
            List<Map<String, Object>> attachInfos = (List<Map<String, Object>>) evt.getAttachInfos();
            Map<String, Long> nameSeqMap = new LinkedHashMap<>(16);
            for (int i = 0; i < attachInfos.size(); i++) {
                Map<String, Object> attach = attachInfos.get(i);
                Long timeIndexSeq = currentTimestamp + i;
                nameSeqMap.put(String.valueOf(attach.get("name")), timeIndexSeq);
            }
            if (!CollectionUtils.isEmpty(nameSeqMap)) {
                getPageCache().put(uploadSeq, SerializationUtils.toJsonString(nameSeqMap));
            }
        }
    }

    /**
     * 获取校验参数
     *
     * @return
     */
    private Map<String, Object> getCustomParam() {
        // Returns the verification parameters for this page, built once and cached as customParam.
        // They hold the current org, that org's buyer tax number and name as one-element lists
        // when known, and billType from the form's custom params, defaulting to invoice_collect.
        // Later calls parse the cached JSON, so changes to the org or form params after the first
        // call are not seen.
        JSONObject json = null;
        if (getView().getPageCache().get("customParam") != null) {
            json = JSON.parseObject(getView().getPageCache().get("customParam"));
        } else {
            Long orgId = RequestContext.get().getOrgId();
            Map<String, String> companyInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
            json = new JSONObject();
            json.put("orgId", orgId);
            if (companyInfo != null && !companyInfo.isEmpty()) {
                List<String> taxList = new ArrayList<>(1);
                List<String> nameList = new ArrayList<>(1);
                taxList.add(companyInfo.get("taxNo"));
                nameList.add(companyInfo.get("name"));
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }
            //业务参数
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // The default is set first so that a billType supplied by the form overrides it.
            json.put("billType", "invoice_collect");
            if (customParams != null) {
                //配置单据类型
                Object billType = customParams.get("billType");
                if (billType != null) {
                    json.put("billType", String.valueOf(billType));
                }
            }
            getView().getPageCache().put("customParam", json.toJSONString());
        }
        logger.info("发票签收校验参数：" + json);
        return json;
    }

    /**
     * Turns the uploaded URLs into file entries ordered by the sequences from beforeUpload and
     * records them as taskUrls in the page cache. It then disables the upload button and starts an
     * InvoiceCollectTask on CollectorProgressPool. No results are handled here: the client's
     * "dialog" poll reaches process, which reads per-file results from the page cache. An empty
     * URL array does nothing.
     */
    public void afterUpload(UploadEvent evt) {
        String itemKey = evt.getCallbackKey();
        Object[] urls = evt.getUrls();
        logger.info("上传文件:{}-{}", itemKey, urls);
        if (urls.length > 0) {
            StringJoiner taskUrls = new StringJoiner(",");
            List<Map<String, String>> fileUrls = new ArrayList<>(urls.length);
            String mapSeqStr = getPageCache().get(uploadSeq);
            Map<String, Object> nameSeq = new HashMap<>(urls.length);
            if (StringUtils.isNotEmpty(mapSeqStr)) {
                nameSeq = (Map<String, Object>) SerializationUtils.fromJsonString(mapSeqStr, nameSeq.getClass());
            }
            int size = urls.length;
            for (int i = 0; i < size; i++) {
                String url = urls[i].toString();
                // The file name is the last URL segment, e.g. ".../x/inv1.pdf" gives "inv1.pdf",
                // and it must equal the name recorded in beforeUpload for the sequence lookup to
                // hit.
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                Map<String, String> map = new HashMap<>(2);
                map.put("url", url);
                map.put("name", fileName);
                if (!CollectionUtils.isEmpty(nameSeq)) {
                    // A name with no recorded sequence gives the string "null" from
                    // String.valueOf, which is not empty and is stored as seq.
                    String seq = String.valueOf(nameSeq.get(fileName));
                    if (StringUtils.isNotEmpty(seq)) {
                        map.put("seq", seq);
                    }
                }
                fileUrls.add(map);
            }
            // 文件按上传时间排序
            Collections.sort(fileUrls, (o1, o2) -> {
                // Ascending seq restores the selection order; e.g. files with seqs T+2, T and T+1
                // are queued as T, T+1, T+2.
                Long uploadSeq1 = BigDecimalUtil.transDecimal(o1.get("seq")).longValue();
                Long uploadSeq2 = BigDecimalUtil.transDecimal(o2.get("seq")).longValue();
                return uploadSeq1.compareTo(uploadSeq2);
            });
            for (Map<String, String> fileUrl : fileUrls) {
                taskUrls.add(fileUrl.get("url"));
            }
            // 处理期间禁用上传按钮
            getView().setEnable(Boolean.FALSE, itemKey);
            // The button stays disabled until loadFileResult finishes the last URL or finishDialog
            // runs. upload_itemKey lets finishDialog re-enable this exact button, while
            // loadFileResult re-enables btn_upload by name.
            getPageCache().put(upload_itemKey, itemKey);
            // Removing the sequence map keeps a later upload from reusing stale sequences.
            getPageCache().remove(uploadSeq);
            getPageCache().put("taskUrls", taskUrls.toString());
            this.progressBarVisible(Boolean.TRUE, new String[]{"进行中..."});
            // startprogress marks that an upload run exists; while it is absent, process only
            // hides the progress bar.
            getPageCache().put("startprogress", "true");
            // 启动识别任务
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
            businessParam.put("itemKey", itemKey);
            // The current request context is captured here and handed to the task, which runs on
            // the CollectorProgressPool thread pool rather than on this request's thread.
            InvoiceCollectTask collectTask = new InvoiceCollectTask(RequestContext.get(), getView().getPageId(), fileUrls, businessParam);
            ThreadPools.executeOnce("CollectorProgressPool", collectTask);
        }
    }

    /**
     * Sets up an empty page and the scanner, then hides toolbar items whose permission item the
     * user lacks in the current org. invoice_unsign starts hidden and is shown only to a user who
     * lacks sign permission but has unsign permission. A user with sign permission but no unsign
     * permission loses invoice_unsign_list. excelImportResult stays visible only when both of the
     * last two permission checks pass.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
        CustomControl scannerControl = getControl(customScanner);
        ScannerService.init(scannerControl, getView().getPageId());
        RequestContext request = RequestContext.get();
        String userId = request.getUserId();
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_unsign"});
        // 绑定权限
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF60J9M7WZ")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_upload"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2KWI8JKKG+35")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"import_tax_excel"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF7SR=C+7R")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"artificial_enter"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF9M===5VG")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"scanner"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAFDMU3AIX/")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"san_gun"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1VXP9=N6T3O6")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_sign_list"});
            if (PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2633TNGWR5RK")) {
                this.getView().setVisible(Boolean.TRUE, "invoice_unsign");
            }
        } else {
            if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2633TNGWR5RK")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_unsign_list"});
            }
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "232T7GFDOWDW")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"downloadTemplate_1"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAFGP5MO1NU")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"downloadTemplate_2"});
            this.getView().setVisible(Boolean.FALSE, new String[]{excelImportResult});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "263VK6XB31JH")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{excelImportResult});
        }
    }

    /**
     * Clicking a row of the invoice card loads that card's invoice type into the grid. A click on
     * a missing row, or on any other card entry, does nothing. refreshInvoiceGrid reads the type
     * again from the selected card row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        CardEntry cardEntry = (CardEntry) evt.getSource();
        IDataModel model = cardEntry.getModel();
        String key = cardEntry.getKey();
        DynamicObject entryRowEntity = model.getEntryRowEntity(key, row);
        if (entryRowEntity == null) {
            return;
        }
        if (invoiceCard.equals(key)) {
            Long invoiceType = entryRowEntity.getLong("card_invoice_type");
            refreshInvoiceGrid(invoiceType);
        }
    }

    /**
     * 初始化发票缓存界面
     */
    private void initView() {
        // Resets the page to its empty state: exit toolbar item hidden, empty-state panel shown,
        // progress bar hidden, all cards deleted, the invoice cache set to an empty object, the
        // list panel hidden and the check-fail list emptied. Storing "{}" and "[]" instead of
        // removing the keys keeps later readers working, since refreshToolBarBadgeInfo calls size
        // on the parsed check-fail array. Nothing is deleted from the pool.
        ViewUtil.hideToolbar(this, new String[]{toolBarExit});
        this.getView().setVisible(Boolean.TRUE, new String[]{initFlex});
        this.progressBarVisible(Boolean.FALSE, null);
        // 清空卡片分录和发票缓存
        getModel().deleteEntryData(invoiceCard);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), "{}");
        this.getView().setVisible(Boolean.FALSE, new String[]{"flex_invoice_list"});
        this.getPageCache().put("checkFailArray", "[]");
        this.refreshToolBarBadgeInfo();
    }

    /**
     * 刷新右上角汇总信息
     */
    private void refreshToolBarBadgeInfo() {
        // Sets two badges on the right toolbar, each displayed with a cap of 99. The check-fail
        // badge is the size of the cached checkFailArray, which must exist in the page cache, and
        // initView guarantees that it does. The import-result badge counts how many ids in this
        // user's excel_file_id list still have a cached result.
        Toolbar functionToolBarRight = getControl(toolBarRight);
        JSONArray checkFailArray = JSON.parseArray(getPageCache().get("checkFailArray"));
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(checkFailArray.size());
        functionToolBarRight.setBadgeInfo(checkFailList, checkFailInfo);

        String fileKey = "excel_file_id" + RequestContext.get().getUserId();
        // CacheHelper holds the list of import result ids under a key built from the user id, so
        // each user sees only their own list.
        JSONArray fileResultIds = JSONArray.parseArray(CacheHelper.get(fileKey));
        int size = 0;
        String userId = RequestContext.get().getUserId();
        if (fileResultIds != null && fileResultIds.size() > 0) {
            for (int i = 0; i < fileResultIds.size(); i++) {
                String fileResultId = fileResultIds.getString(i);
                if (StringUtils.isEmpty(fileResultId)) {
                    continue;
                }
                if (!StringUtils.isBlank(CacheHelper.get(fileResultId))) {
                    JSONObject importResult = JSONObject.parseObject(CacheHelper.get(fileResultId));
                    // A result counts when the current user id is empty or equals the result's
                    // operate_user. Example: one blank id, one id with no cached result and one
                    // owned by this user give a badge of 1.
                    if (importResult != null && (!StringUtils.isNotEmpty(userId) || userId.equals(importResult.getString("operate_user")))) {
                        size++;
                    }
                }
            }
        }

        BadgeInfo importResultInfo = new BadgeInfo();
        importResultInfo.setOverflowCount(99);
        importResultInfo.setOffset(new String[]{"-5px", "-5px"});
        importResultInfo.setDot(false);
        importResultInfo.setCount(size);
        functionToolBarRight.setBadgeInfo(excelImportResult, importResultInfo);
    }

    /**
     * 校验未能通过的发票刷新发票
     *
     * @param invoice 单张发票信息
     */
    private void refreshInvoiceDate(JSONObject invoice) {
        // 查验未通过的增值税发票放入查验失败列表
        if (InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))
                && ((StringUtils.isNotEmpty(invoice.getString("checkStatus"))
                && !"1".equals(invoice.getString("checkStatus")))
                || StringUtils.isEmpty(invoice.getString("serialNo")))) {
            // Reached for a VAT invoice whose checkStatus is set to anything but "1", or that has
            // no serial number. Such an invoice goes into the page's check-fail list instead of
            // the invoice list. The list is deduplicated by serial number and sorted by uploadSeq,
            // and the badge is refreshed.
            PageCache page = new PageCache(getView().getPageId());
            JSONArray checkFailArray = JSON.parseArray(page.get("checkFailArray"));
            boolean isAlive = false;
            int failSize = checkFailArray.size();
            for (int i = 0; i < failSize; i++) {
                JSONObject checkFailInvoice = checkFailArray.getJSONObject(i);
                // Invoices without a serial number never match here, so each one is appended even
                // if it was added before.
                if (StringUtils.isNotEmpty(checkFailInvoice.getString("serialNo"))
                        && checkFailInvoice.getString("serialNo").equals(invoice.getString("serialNo"))) {
                    isAlive = true;
                }
            }
            if (!isAlive) {
                checkFailArray.add(invoice);
            }
            // 按上传序号排序
            checkFailArray.sort((o1, o2) -> {
                // Ordering by uploadSeq keeps the fail list in file selection order; e.g. entries
                // with seqs 5 and 2 end up as 2, 5.
                return ((JSONObject) o1).getLong("uploadSeq").compareTo(((JSONObject) o2).getLong("uploadSeq"));
            });
            getPageCache().put("checkFailArray", checkFailArray.toJSONString());
            logger.info("未查验通过的发票列表：" + checkFailArray);
            this.refreshToolBarBadgeInfo();
        } else {
            // Every other invoice is added to the invoice list cache instead of the fail list.
            List<Long> invoiceIds = new ArrayList<>(8);
            JSONArray invoiceArray = new JSONArray();
            JSONArray showInvoiceArray = new JSONArray();
            String mainId = invoice.getString("mainId");
            // With a mainId, the list cache is refreshed by that id and the invoice is sent for
            // serial relation caching. Without one, the invoice JSON itself goes in the show list.
            if (StringUtils.isNotEmpty(mainId)) {
                invoiceIds.add(Long.parseLong(mainId));
                invoiceArray.add(invoice);
            } else {
                showInvoiceArray.add(invoice);
            }
            // When there is no mainId, invoiceArray is empty and the relation call receives
            // nothing.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
            }
            InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), this.getCustomParam(), invoiceIds,
                    null, showInvoiceArray, Boolean.TRUE, Boolean.TRUE);
        }
    }

    /**
     * 截取各个类型发票进行计算
     *
     */
    private void refreshCardEntry() {
        // Rebuilds the summary cards from the invoice cache. Invoices carrying attach_url are
        // counted on a single sales-list card, and all others are summed per invoice type by
        // mixNormalCard. Existing card rows are updated in place while their type still has data
        // and deleted otherwise. New types get new rows with their icon set. The list panel is
        // shown and the grid refreshed only when at least one card exists; otherwise the
        // empty-state panel shows.
        String pageId = getView().getPageId();
        // finishFlag plus pageId in the page cache guards against reentry: a call made while
        // another refresh holds the flag returns at once without refreshing. The flag is cleared
        // after the body runs, and also in the catch, which swallows any exception from the body.
        String finishFlag = getPageCache().get("finishFlag" + pageId);
        if (StringUtils.isEmpty(finishFlag)) {
            getPageCache().put("finishFlag" + pageId, "1");
        } else {
            // 已经有线程处理了
            return;
        }
        try {
            boolean initFlexFlag = true;
            JSONObject cardEntrys = new JSONObject();
            JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
            logger.info("刷新卡片数字的缓存数据：{}", cacheJson);
            if (cacheJson != null) {
                logger.info("刷新卡片数字的缓存发票数量：{}", cacheJson.size());
                Iterator<String> iterator = cacheJson.keySet().iterator();
                while (iterator.hasNext()) {
                    String serialNo = iterator.next();
                    JSONObject invoice = cacheJson.getJSONObject(serialNo);
                    String attachUrl = invoice.getString("attach_url");
                    if (StringUtils.isNotEmpty(attachUrl)) {
                        /* 销货清单分页，单独统计 **/
                        mixSalerListCard(cardEntrys, invoice);
                        continue;
                    }
                    /* 除销货清单外 **/
                    mixNormalCard(cardEntrys, invoice);
                }
            }
            logger.info("刷新卡片数字的缓存数据2：{}", cardEntrys);
            // Rows are collected first and deleted together after the loop, because deleting
            // inside the loop would shift the indexes still to be visited.
            List<Integer> delRows = new ArrayList<>();
            int count = getModel().getEntryRowCount(invoiceCard);
            CardEntry card = getControl(invoiceCard);
            for (int index = 0; index < count; index++) {
                // 判断界面上已经有的数据
                DynamicObject cardDynamicObject = (DynamicObject) getModel().getEntryEntity(invoiceCard).get(index);
                String card_invoice_type = cardDynamicObject.getString("card_invoice_type");
                // Each matched type is removed from cardEntrys, so after this loop only the types
                // that need new rows remain.
                if (null != cardEntrys.getJSONObject(card_invoice_type)) {
                    JSONObject cardEntry = cardEntrys.getJSONObject(card_invoice_type);
                    // The sales-list card shows only its page-count panel; normal cards show
                    // counts and amounts and hide that panel.
                    if (InvoiceCollectPluginService.typeofsalerlist.toString().equals(card_invoice_type)) {
                        card.setChildVisible(false, index, new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount", "card_totalamount"});
                        card.setChildVisible(true, index, new String[]{"cardentryflexpanelap"});
                        this.getModel().setValue("salerlist_count", cardEntry.get("salerlist_count"), index);
                    } else {
                        card.setChildVisible(true, index, new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount", "card_totalamount"});
                        card.setChildVisible(false, index, new String[]{"cardentryflexpanelap"});
                        this.getModel().setValue("card_invoice_count", cardEntry.get("card_invoice_count"), index);
                        this.getModel().setValue("card_non_invoice_count", cardEntry.get("card_non_invoice_count"), index);
                        this.getModel().setValue("card_totalamount", cardEntry.get("card_totalamount"), index);
                        this.getModel().setValue("card_tax_amount", cardEntry.get("card_tax_amount"), index);
                    }
                    cardEntrys.remove(card_invoice_type);
                    initFlexFlag = false;
                } else {
                    // 界面有显示，当前对象中无处理
                    delRows.add(index);
                }
            }
            if (delRows.size() > 0) {
                getModel().deleteEntryRows(invoiceCard, delRows.stream().mapToInt(Integer::intValue).toArray());
            }
            Iterator<String> iterator = cardEntrys.keySet().iterator();
            while (iterator.hasNext()) {
                String invoiceType = iterator.next();
                JSONObject invoice = cardEntrys.getJSONObject(invoiceType);
                // New rows get values, visibility and the type icon. Rows updated in the loop
                // above keep the icon they already had.
                int index = getModel().createNewEntryRow(invoiceCard);
                if (InvoiceCollectPluginService.typeofsalerlist.toString().equals(invoiceType)) {
                    card.setChildVisible(false, index, new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount", "card_totalamount"});
                    card.setChildVisible(true, index, new String[]{"cardentryflexpanelap"});
                    getModel().setValue("card_invoice_type", InvoiceCollectPluginService.typeofsalerlist, index);
                    getModel().setValue("card_invoice_type_name", "销货清单", index);
                    getModel().setValue("salerlist_count", invoice.getInteger("salerlist_count"), index);
                } else {
                    card.setChildVisible(true, index, new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount", "card_totalamount"});
                    card.setChildVisible(false, index, new String[]{"cardentryflexpanelap"});
                    getModel().setValue("card_invoice_type", Long.valueOf(invoiceType), index);
                    getModel().setValue("card_invoice_type_name", invoice.getString("card_invoice_type_name"), index);
                    getModel().setValue("card_invoice_count", invoice.getInteger("card_invoice_count"), index);
                    getModel().setValue("card_non_invoice_count", invoice.getInteger("card_non_invoice_count"), index);
                    getModel().setValue("card_totalamount", invoice.getBigDecimal("card_totalamount"), index);
                    getModel().setValue("card_tax_amount", invoice.getBigDecimal("card_tax_amount"), index);
                }
                initFlexFlag = false;
                this.setBackground(Long.valueOf(invoiceType), index);
            }
            // initFlexFlag stays true only when no card was updated or created, which is also when
            // the list panel is hidden.
            getView().setVisible(initFlexFlag, new String[]{"flex_init"});
            if (initFlexFlag) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flex_invoice_list"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"flex_invoice_list"});
                refreshInvoiceGrid(null);
            }
        } catch (Exception e) {
            getPageCache().remove("finishFlag" + pageId);
        }
        getPageCache().remove("finishFlag" + pageId);
    }

    /**
     * 混合销货清单卡片
     *
     * @param cardEntrys 暂存卡片实体
     * @param invoice    暂存发票实体
     */
    private void mixSalerListCard(JSONObject cardEntrys, JSONObject invoice) {
        // Adds one page to the sales-list card keyed by typeofsalerlist, creating the card with
        // count 1 the first time. Example: three cached invoices carrying attach_url give
        // salerlist_count 3.
        JSONObject cardEntry = new JSONObject();
        cardEntry.put("card_invoice_type_name", "销货清单");
        int count = 1;
        if (null != cardEntrys.get(InvoiceCollectPluginService.typeofsalerlist.toString())) {
            cardEntry = (JSONObject) cardEntrys.get(InvoiceCollectPluginService.typeofsalerlist.toString());
            count = cardEntry.getInteger("salerlist_count") + 1;
        }
        cardEntry.put("salerlist_count", count);
        cardEntrys.put(InvoiceCollectPluginService.typeofsalerlist.toString(), cardEntry);
    }

    /**
     * 混合普通发票的卡片
     *
     * @param cardEntrys 暂存卡片实体
     * @param invoice    暂存发票实体
     */
    private void mixNormalCard(JSONObject cardEntrys, JSONObject invoice) {
        // Adds one invoice to its type's card. Total and tax amounts are summed at two decimals.
        // The invoice counts in card_invoice_count only when errorLevel is "3"; otherwise,
        // including a missing level, it counts in card_non_invoice_count. Example: 100.00 with tax
        // 13.00 at level 3 plus 50.00 with tax 6.50 at level 1 give counts 1 and 1, total 150.00
        // and tax 19.50.
        String invoiceType = invoice.getString("invoiceType");
        JSONObject cardEntry = (JSONObject) cardEntrys.get(invoiceType);
        int card_invoice_count = 0;
        int card_non_invoice_count = 0;
        BigDecimal card_totalamount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount")).setScale(2);
        BigDecimal card_tax_amount = BigDecimalUtil.transDecimal(invoice.getString("totalTaxAmount")).setScale(2);
        if (null != cardEntrys.get(invoiceType)) {
            card_invoice_count = cardEntry.getInteger("card_invoice_count");
            card_non_invoice_count = cardEntry.getInteger("card_non_invoice_count");
            card_totalamount = card_totalamount.add(cardEntry.getBigDecimal("card_totalamount")).setScale(2);
            card_tax_amount = card_tax_amount.add(cardEntry.getBigDecimal("card_tax_amount")).setScale(2);
        } else {
            cardEntry = new JSONObject();
        }
        cardEntry.put("card_invoice_type_name", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
        if (!"3".equals(invoice.getString("errorLevel"))) {
            card_non_invoice_count++;
        } else {
            card_invoice_count++;
        }
        cardEntry.put("card_totalamount", card_totalamount);
        cardEntry.put("card_tax_amount", card_tax_amount);
        cardEntry.put("card_invoice_count", card_invoice_count);
        cardEntry.put("card_non_invoice_count", card_non_invoice_count);
        cardEntrys.put(invoiceType, cardEntry);
    }

    /**
     * 刷新下方发票表格信息
     *
     * @param invoiceType
     */
    private void refreshInvoiceGrid(Long invoiceType) {
        // Redraws the invoice table and the summary labels for one card. With a null argument it
        // uses the first selected card, falling back to row 0 and selecting it. With a type it
        // still takes the first selected row, and in both cases the type shown is read from that
        // row. Sales-list cards blank the amount labels, show the page count and hide del_invoice;
        // other cards show count, total and tax and show del_invoice.
        CardEntry cardEntry = (CardEntry) getView().getControl(invoiceCard);
        int cardEntryRow = 0;
        if (null == invoiceType) {
            if (cardEntry.getSelectRows().length > 0) {
                cardEntryRow = cardEntry.getSelectRows()[0];
            }
            cardEntry.selectRows(cardEntryRow);
        } else {
            // Precondition: at least one card is selected, otherwise indexing the empty selection
            // array fails.
            cardEntryRow = cardEntry.getSelectRows()[0];
        }
        DynamicObject cardDynamicObject = (DynamicObject) getModel().getEntryEntity(invoiceCard).get(cardEntryRow);
        // 选中之后，刷新发票数据
        invoiceType = cardDynamicObject.getLong("card_invoice_type");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        InvoiceCollectPluginService.updateInvoiceGrid(this, invoiceJson, invoiceType);
        if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
            int listCount = cardDynamicObject.getInt("salerlist_count");
            Label list_count = getControl("list_count");
            list_count.setText("共" + listCount + "页清单");
            Label labelap1 = getControl("labelap1");
            labelap1.setText("");
            Label labelap2 = getControl("labelap2");
            labelap2.setText("");
            Label labelap3 = getControl("labelap3");
            labelap3.setText("");
            Label labelap4 = getControl("labelap4");
            labelap4.setText("");
            Label listTotalamount = getControl("list_totalamount");
            listTotalamount.setText("");
            Label listTotaltaxamount = getControl("list_totaltaxamount");
            listTotaltaxamount.setText("");
            this.getView().setVisible(false, "del_invoice");
        } else {
            // The count is the sum of both counters, e.g. 3 and 2 produce the five-invoice label.
            int listCount = cardDynamicObject.getInt("card_invoice_count") + cardDynamicObject.getInt("card_non_invoice_count");
            BigDecimal listTotalAmount = new BigDecimal(0);
            BigDecimal listTaxAmount = new BigDecimal(0);
            // An exception while setting these labels is swallowed, leaving whatever labels were
            // already set before it.
            try {
                listTotalAmount = cardDynamicObject.getBigDecimal("card_totalamount");
                listTaxAmount = cardDynamicObject.getBigDecimal("card_tax_amount");
                Label list_count = getControl("list_count");
                list_count.setText("共" + listCount + "张发票");
                Label listTotalamount = getControl("list_totalamount");
                listTotalamount.setText("￥" + listTotalAmount);
                Label listTotaltaxamount = getControl("list_totaltaxamount");
                listTotaltaxamount.setText("￥" + listTaxAmount);
                Label labelap1 = getControl("labelap1");
                labelap1.setText("合计金额：");
                Label labelap2 = getControl("labelap2");
                labelap2.setText("合计税额：");
                Label labelap3 = getControl("labelap3");
                labelap3.setText("|");
                Label labelap4 = getControl("labelap4");
                labelap4.setText("|");
                this.getView().setVisible(Boolean.TRUE, "del_invoice");
            } catch (Exception e) {
            }
        }
    }

    /**
     * 设置背景图
     *
     * @param invoiceType
     * @param index
     */
    private void setBackground(Long invoiceType, int index) {
        // Sets the card row's picture to the icon URL for the invoice type. It invokes
        // setCustomProperties on the card control at the client with the row index and a map
        // shaped as picturefield containing bgik set to the URL.
        Map<String, Object> pmap = new HashMap<String, Object>(2);
        Map<String, Object> pictureMap = new HashMap<String, Object>(2);
        pictureMap.put("bgik", InvoiceCollectField.getIconUrl(invoiceType));
        pmap.put("picturefield", pictureMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(invoiceCard, "setCustomProperties", new Object[]{index, pmap});
    }

    /**
     * 构建弹窗页面参数
     *
     * @param formId
     * @return
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        // Builds a titled modal form parameter with the given params. A close callback is attached
        // only when callBackId is non-empty, and that id is what closedCallBack later switches on.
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
     * 签收后刷新缓存中的发票信息
     *
     * @param serialNos 变更发票的流水号
     */
    private void refreshSignStatus(String serialNos) {
        // Marks each cached invoice whose serial number occurs in the comma-joined serialNos as
        // signed. originalState becomes "1", and in invoice_info the marker or_0 is replaced by
        // or_1, or "or_1," is appended when neither marker exists. The cache is then written back
        // and the cards rebuilt. An empty serialNos or a missing cache does nothing.
        if (StringUtils.isNotEmpty(serialNos)) {
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                // 匹配并设置发票状态
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (serialNos.contains(serialNo)) {
                        String invoice_info = invoice.getString("invoice_info");
                        // Example: "x,or_0," becomes "x,or_1,", "x," becomes "x,or_1,", and a
                        // string already holding or_1 is left unchanged.
                        if (invoice_info.indexOf("or_0") != -1) {
                            invoice_info = invoice_info.replace("or_0", "or_1");
                        } else if (invoice_info.indexOf("or_1") == -1) {
                            invoice_info = invoice_info + "or_1,";
                        }
                        invoice.put("invoice_info", invoice_info);
                        invoice.put("originalState", "1");
                    }
                }
                // 缓存发票信息
                InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
                this.refreshCardEntry();
            }
        }
    }

    /**
     * 反签收后刷新缓存中的发票信息
     *
     * @param serialNos 变更发票的流水号
     */
    private void refreshUnSignStatus(String serialNos) {
        // Does the reverse of refreshSignStatus: or_1 becomes or_0, or "or_0," is appended, and
        // originalState becomes "0". originalTime and receiver are cleared, so the invoice is
        // again picked up by signInvoiceList, whose filter only excludes originalState "1".
        if (StringUtils.isNotEmpty(serialNos)) {
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                // 匹配并设置发票状态
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (serialNos.contains(serialNo)) {
                        String invoice_info = invoice.getString("invoice_info");
                        if (invoice_info.indexOf("or_1") != -1) {
                            invoice_info = invoice_info.replace("or_1", "or_0");
                        } else if (invoice_info.indexOf("or_0") == -1) {
                            invoice_info = invoice_info + "or_0,";
                        }
                        invoice.put("invoice_info", invoice_info);
                        invoice.put("originalState", "0");
                        invoice.put("originalTime", null);
                        invoice.put("receiver", null);
                    }
                }
                // 缓存发票信息
                InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
                this.refreshCardEntry();
            }
        }
    }

    /**
     * Dispatches client custom events by name. These cover scanner progress and results, grid row
     * deletion and table clearing, grid clicks that open the detail, expense or attachment views,
     * and the periodic "dialog" poll that drives process. Unknown event names are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String pageId = getView().getPageId();
        // 扫描失败
        if ("scanner_fail".equals(e.getEventName())) {
            // scannerProcess runs after a failure event when scannerFail returns true, and after
            // an upload-finish event only when uploadFinish returns false.
            if (ScannerService.scannerFail(this, eventArgs)) {
                scannerProcess("uploadFinish");
            }
        }
        // 上传完成
        else if ("scanner_uploadFinish".equals(e.getEventName())) {
            if (!ScannerService.uploadFinish(eventArgs)) {
                scannerProcess("uploadFinish");
            }
        }
        // 扫描成功
        else if ("scanner_success".equals(e.getEventName())) {
            logger.info("扫描仪：" + eventArgs);
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            // Each scanned file is sent for recognition with a PC-scanner business param carrying
            // its upload index; scannerProcess later reads per-URL statuses through
            // RecognitionCheckTask.
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
            businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
            ScannerService.recognitionInvoice("collect", getView().getPageId(), url, name, businessParam, null);
        }// 发票删除处理
        else if ("datagrid_deleteRow".equals(e.getEventName())) {
            JSONObject json = JSON.parseObject(eventArgs);
            JSONArray array = json.getJSONArray("rows");
            if (CollectionUtils.isEmpty(array)) {
                this.getView().showTipNotification("找不到需要删除的内容", 2000);
                return;
            }
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(pageId);
            if (dataJson != null) {
                // 销货清单处理
                boolean changeSale = false;
                // Sales-list entries are keyed invoiceCode_invoiceNo in the sales-list cache.
                // Deleting such an invoice removes its key, and the sales-list cache is saved only
                // if something changed.
                Map<String, List<String>> salerListMap = InvoiceCollectPluginService.getCacheSaleList(pageId);
                for (int i = 0; i < array.size(); i++) {
                    JSONObject invoice = dataJson.getJSONObject(array.getString(i));
                    if (invoice != null) {
                        if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoice.getLong("invoiceType")) && salerListMap != null) {
                            String no = invoice.getString("invoiceCode") + "_" + invoice.getString("invoiceNo");
                            salerListMap.remove(no);
                            changeSale = true;
                        }
                        this.extracted(invoice.getString("serialNo"));
                    }
                    // The row key is removed from the invoice cache even when no cached invoice
                    // matched it.
                    dataJson.remove(array.getString(i));
                }
                if (changeSale) {
                    InvoiceCollectPluginService.setCacheSaleList(pageId, salerListMap);
                }
                InvoiceCollectPluginService.setInvoiceDataCache(pageId, dataJson.toJSONString());
            }
            this.refreshCardEntry();
        }// 清空数据处理
        else if ("datagrid_clearTable".equals(e.getEventName())) {
            JSONObject json = JSON.parseObject(eventArgs);
            String tableId = json.getString("tableId");
            // The invoice type is the suffix after the last underscore of the table id, which
            // operateCustomTable builds as pageId_customInvoice_type; e.g. "p1_customInvoice_7"
            // gives 7.
            Long invoiceType = Long.valueOf(tableId.substring(tableId.lastIndexOf('_') + 1, tableId.length()));
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                // 删除当前类型的发票
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (invoiceType.equals(invoice.getLong("invoiceType"))) {
                        this.extracted(invoice.getString("serialNo"));
                        // Removing through the iterator deletes from the cache during iteration
                        // without a concurrent modification error, and the invoice variable stays
                        // usable for the sales-list check below.
                        iterator.remove();
                    }
                    // 清空销货清单缓存
                    if (invoiceType.equals(invoice.getLong("invoiceType"))
                            && AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoice.getLong("invoiceType"))) {
                        InvoiceCollectPluginService.setCacheSaleList(pageId, null);
                    }
                }
                // 缓存发票信息
                InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
                this.refreshCardEntry();
            }
            // 清空处理过的发票流水号
            CacheHelper.remove("collect_invoice_seq_cache");
        }// 表格点击处理，打开票据详情
        else if ("datagrid_click".equals(e.getEventName())) {
            // rowkey is the serial number of the clicked row, and clickkey chooses the preview or
            // edit page, the expense list, or the attachment view.
            JSONObject json = JSON.parseObject(eventArgs);
            String clickkey = json.getString("clickkey");
            String serialNo = json.getString("rowkey");
            if ("viewInvoice".equals(clickkey)) {
                showInvoiceEdit(serialNo);
            } else if ("openInvoice".equals(clickkey)) {
                this.showExpenseList(serialNo);
            } else if ("viewAttach".equals(clickkey)) {
                String attachNo = json.getString("rowkey");
                this.showAttachView(attachNo);
            }
        } else if ("dialog".equals(e.getEventName())) {
            // 进度查询
            this.process(eventArgs);
        } else if ("datagrid_confirmDelete".equals(e.getEventName())) {
            deleteRows(eventArgs);
        }
    }

    /**
     * 显示票据信息
     *
     * @param serailNo
     */
    private void showAttachView(String serailNo) {
        // Looks up the cached invoice by serial number and builds the attachment number
        // invoiceCode_invoiceNo. It queries rim_attach for that number and opens
        // rim_fpzs_attach_edit with the rows as maps, or shows a tip when none exist. A blank
        // serial number returns at once.
        if (StringUtils.isBlank(serailNo)) {
            return;
        }
        JSONObject josn = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject obj = josn.getJSONObject(serailNo);
        String attachNo = obj.getString("invoiceCode") + "_" + obj.getString("invoiceNo");
        QFilter attachNofilter = new QFilter("attach_no", "=", attachNo);
        String attachFields = MetadataUtil.getFields("rim_attach");
        DynamicObjectCollection attachCollection = QueryServiceHelper
                .query("rim_attach", attachFields, new QFilter[]{attachNofilter});

        if (CollectionUtils.isEmpty(attachCollection)) {
            this.getView().showTipNotification("没有附件信息", 2000);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            List<Map<String, Object>> attachInfoList = DynamicObjectUtil.dynamicObjectColletction2ListMap(attachCollection);
            customParams.put("attachInfoList", attachInfoList);
            customParams.put("viewAttach", "viewAttach");
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_fpzs_attach_edit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 显示报销单列表
     *
     * @param serialNo
     */
    private void showExpenseList(String serialNo) {
        // Finds the expense relations for a serial number. With none it shows a tip. With exactly
        // one, it gathers every serial number linked to that expense and opens the invoice view
        // for them. With several, it opens rim_expense_list with all of them.
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter serialNofilter = new QFilter("serial_no", "=", serialNo);
        DynamicObjectCollection list = QueryServiceHelper
                .query("rim_expense_relation",
                        "resource,view_page,entityid,expense_id,expense_num,expense_type,create_time,reimbursingid",
                        new QFilter[]{serialNofilter});
        if (CollectionUtils.isEmpty(list)) {
            getView().showTipNotification("没有报销单信息", 2000);
        } else if (list.size() == 1) {
            DynamicObject expense = list.get(0);
            String expenseId = expense.getString("expense_id");
            if (!StringUtils.isBlank(expenseId)) {
                String expenseType = expense.getString("expense_type");
                QFilter qFilters = new QFilter("expense_id", "=", expenseId);
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                DynamicObjectCollection relCollection = expenseRelationService.findByFilter("serial_no", qFilters);
                // The serial list covers every invoice on the same expense, not just the one that
                // was clicked.
                List<String> serialNos = relCollection.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());
                openInvoceList(expenseType, expenseId, serialNos);
            } else {
                getView().showTipNotification("没有报销单详情", 2000);
            }
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            List<Map<String, Object>> expenseList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
            customParams.put("expense", expenseList);
            customParams.put("openInvoice", "openInvoice");
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_expense_list");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_expense_list");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens rim_view_invoice modally with the expense type as billType, the expense id, a fixed
     * resource label and the serial numbers. Its close is not handled in closedCallBack.
     */
    private void openInvoceList(String expenseType, String expenseId, List<String> serialList) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billType", expenseType);
        customParams.put("expenseId", expenseId);
        customParams.put("resource", "发票助手4");
        customParams.put("serialList", serialList);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");

        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 获取业务参数
     *
     * @return
     */
    private JSONObject getBusinessParam(String collectType) {
        // Returns the collection business parameters, built on the first call and then cached per
        // page as businessParam. They hold the collect type, a fixed resource label, isAdmin from
        // a permission check, originalState "1" when the original_state config is "1", and every
        // form custom param, which overrides same-named keys. Later calls ignore collectType. Each
        // call parses a fresh copy, so callers that add itemKey or uploadIndex do not change the
        // cache.
        JSONObject businessParam = new JSONObject();
        IPageCache pageCache = this.getView().getPageCache();
        String businessParamCache = pageCache.get("businessParam");
        if (businessParamCache != null) {
            businessParam = JSON.parseObject(businessParamCache);
        } else {
            RequestContext request = RequestContext.get();
            businessParam.put("collect_type", collectType);
            businessParam.put("resource", "收票管理");
            businessParam.put("isAdmin", PermissionUtils.checkPermission(request.getUserId(), request.getOrgId(), this.getView(), "1PAFGP5MO1NU"));
            // 根据配置设置签收状态
            String state = RimConfigUtils.getConfig("original_state");
            if ("1".equals(state)) {
                businessParam.put("originalState", "1");
            }
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (!CollectionUtils.isEmpty(customParams)) {
                businessParam.putAll(customParams);
            }
            pageCache.put("businessParam", businessParam.toJSONString());
        }
        logger.info("发票签收采集参数:" + businessParam);
        return businessParam;
    }

    /**
     * Collects scanner recognition results under a distributed lock per page, trying up to 30
     * times with a 500 ms wait each. Once locked, it reads each file URL's status and files the
     * invoices of successful files. Their cached results are cleared so they are not filed twice.
     * For a dialog poll with nothing left waiting, it clears the file cache, offers a retry list
     * for failed files and shows a summary; otherwise it updates the progress dialog.
     */
    public void scannerProcess(String type) {
        String pageId = getView().getPageId();
        // try-with-resources closes the lock object when the method ends, including when no
        // attempt acquired it.
        try (DLock lock = DLock.create("scannerProcess" + pageId, "刷新卡片锁")) {
            for (int i = 0, times = 30; i < times; i++) {
                // 已经拿到锁了，处理后退出循环
                if (lock.tryLock(500)) {
                    // Setting i to 100 ends the loop after this pass, so results are processed at
                    // most once per call; the unlock in finally frees the lock for the next
                    // caller.
                    i = 100;
                } else {
                    continue;
                }
                // 查询扫描文件的处理状态
                JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                try {
                    CustomControl customcontrol = getControl("progressBar_customcontrol");
                    DialogService service = new DialogService(customcontrol);
                    Set<String> urlSet = result.keySet();
                    Iterator<String> it = urlSet.iterator();
                    int waiting = 0;
                    int fail = 0;
                    int dealCount = 0;
                    while (it.hasNext()) {
                        String url = it.next();
                        String status = result.getString(url);
                        if ("waiting".equals(status)) {
                            waiting++;
                        } else if ("success".equals(status)) {
                            JSONArray invoiceArray = RecognitionCheckTask.queryCacheFileResult(url);
                            // 取出结果后清空该文件的结果缓存
                            if (!invoiceArray.isEmpty()) {
                                // The file's cached result is cleared right after reading, so a
                                // later pass does not file the same invoices again.
                                RecognitionCheckTask.saveCacheFileResult(url, null);
                                int invoiceSize = invoiceArray.size();
                                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                                    JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                                    logger.info("扫描仪识别预览发票：" + invoice);
                                    this.refreshInvoiceDate(invoice);
                                    dealCount++;
                                }
                            } else {
                                logger.info("数据结果为空:" + url);
                            }
                        } else if ("fail".equals(status)) {
                            fail++;
                        }
                    }
                    if (dealCount > 0) {
                        this.refreshCardEntry();
                    }
                    int total = result.size();
                    // Example: total 4, waiting 0 and fail 1 end the run with a retry list of one
                    // file and a tip reporting 1 failure out of 4. Total 4 with waiting 2 instead
                    // shows 2 remaining and progress 2/4 in the dialog.
                    if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
                        logger.info("scannerProcess2:" + total + type + waiting + result);
                        if (total > 0) {
                            RecognitionCheckTask.clearCacheFile(pageId);
                        }
                        if (fail > 0) {
                            Iterator<String> it2 = urlSet.iterator();
                            JSONArray retryArray = new JSONArray();
                            while (it2.hasNext()) {
                                String url = it2.next();
                                String status = result.getString(url);
                                if ("fail".equals(status)) {
                                    JSONObject retry = new JSONObject();
                                    retry.put("fileUrl", url);
                                    retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                    retry.put("failDescription", "处理失败");
                                    retryArray.add(retry);
                                }
                            }
                            if (!retryArray.isEmpty()) {
                                Map<String, Object> customParams = new HashMap<String, Object>(4);
                                customParams.put("retryArray", retryArray);
                                JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                                customParams.put("businessParam", businessParam);
                                FormShowParameter showParameter = this.newPage("rim_inv_recognition_retry",
                                        customParams, "retryCallback");
                                showParameter.setCaption("识别失败重试列表");
                                getView().showForm(showParameter);
                            }
                        }
                        if (total > 0 && fail > 0) {
                            this.getView().showTipNotification(
                                    String.format("上传%s个文件，处理失败%s个", total, fail), 10000);
                        } else if (total > 0) {
                            this.getView().showSuccessNotification(
                                    String.format("上传%s个文件，处理成功%s个", total, total), 10000);
                        }
                        service.hide();
                    } else {
                        String[] content = new String[]{"待处理文件剩余" + waiting + "个", "正在处理中(" + (total - waiting) + "/" + total + ")"};
                        service.show("scanner", content, 1000);
                    }
                } catch (Exception e) {
                    logger.error("处理扫描仪结果失败:", e);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 显示或关闭进度条
     *
     * @param visibleFlag
     * @param descriptionArray
     */
    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        // Shows the progress dialog with the given lines, defaulting to a single in-progress line,
        // or hides it when visibleFlag is false.
        CustomControl customcontrol = getControl("progressBar_customcontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 500);
            } else {
                service.show("1", new String[]{"进行中..."}, 500);
            }
        } else {
            service.hide();
        }
    }

    /**
     * 打开发票预览或编辑页面
     *
     * @param serialNo 发票流水号
     */
    private void showInvoiceEdit(String serialNo) {
        // Opens the invoice page for a serial number. The invoice comes from the page cache or,
        // when absent there, from the stored detail record converted to JSON. collect_type is
        // filled from the pool, and editing is allowed, with the caption changed, when canEdit
        // says so. The result returns through editCallback. org_id is set after the invoice is
        // placed in customParams, which holds the same object.
        FormShowParameter param = new FormShowParameter();
        param.setCaption("发票预览");
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        this.setInvoiceFiled(invoiceJson);

        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);

        if (InvoiceCollectPluginService.canEdit(invoiceJson)) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption("发票编辑");
        }
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
        invoiceJson.put("org_id", businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(invoiceEditPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 设置发票的字段信息
     *
     * @param invoiceJson
     */
    private void setInvoiceFiled(JSONObject invoiceJson) {
        // Fills collect_type on the invoice from the first pool record with the same serial
        // number. A blank serial number or no match leaves the invoice unchanged.
        String serialNo = invoiceJson.getString("serialNo");
        if (org.apache.commons.lang3.StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        String collectField = "collect_type";
        DynamicObjectCollection collection = invoiceQueryService.findByFilter(collectField, qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
        }
    }

    /**
     * 操作自定义表格，包含清空表格和删除表格数据
     *
     * @param operate
     */
    private void operateCustomTable(String operate) {
        // Sends an operate command to the custom invoice table for the selected card's type. The
        // tableId pageId_customInvoice_type is what datagrid_clearTable parses back. The time
        // field makes each payload differ from the previous one.
        CardEntry cardEntry = (CardEntry) getView().getControl(invoiceCard);
        // Precondition: a card is selected, otherwise indexing the empty selection array fails.
        int cardEntryRow = cardEntry.getSelectRows()[0];
        // 取选中卡片的发票类型
        DynamicObject cardDynamicObject = (DynamicObject) getModel().getEntryEntity(invoiceCard).get(cardEntryRow);
        Long invoiceType = cardDynamicObject.getLong("card_invoice_type");
        CustomControl customInvoiceControl = getControl("custom_invoice");
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", getView().getPageId() + "_customInvoice_" + invoiceType);
        map.put("time", System.currentTimeMillis());
        customInvoiceControl.setData(map);
    }

    /**
     * 进度查询请求处理
     *
     * @param eventArgs 回调参数
     */
    private void process(String eventArgs) {
        // Handles the periodic progress poll. A poll whose args mention scanner goes to
        // scannerProcess. Without the startprogress flag the bar is hidden and nothing else
        // happens. Otherwise, under a non-blocking lock for this page, it shows progress from the
        // cached RecognitionProgress, runs finishDialog once progress reaches 100 and no task URLs
        // remain, and loads any ready per-file results. A poll that fails to get the lock does
        // nothing.
        if (eventArgs != null && (eventArgs.indexOf("scanner") >= 0)) {
            this.scannerProcess("dialog");
            return;
        }
        String startProgress = getPageCache().get("startprogress");
        if (StringUtils.isBlank(startProgress)) {
            this.progressBarVisible(Boolean.FALSE, null);
            return;
        }
        String pageId = getView().getPageId();
        try (DLock lock = DLock.create("collectProcess" + pageId, "刷新卡片锁")) {
            // 拿到锁才进行处理
            if (lock.tryLock()) {
                int progress = 0;
                String cacheProgress = getPageCache().get("progress");
                RecognitionProgress recognitionProgress = null;
                if (StringUtils.isNotEmpty(cacheProgress)) {
                    logger.info("进度结果：" + cacheProgress);
                    try {
                        recognitionProgress = JSON.parseObject(cacheProgress,
                                RecognitionProgress.class);
                    } catch (Exception e) {
                        this.getView().showErrorNotification(cacheProgress + "转换对象异常");
                    }
                }
                if (recognitionProgress != null) {
                    progress = recognitionProgress.getProgress();
                    String handleUrl = recognitionProgress.getHandleUrl();
                    recognitionProgress.getHandleUrlIndex();
                    int handleUrlSize = recognitionProgress.getHandleUrlSize();
                    handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
                    int unHandleSize = recognitionProgress.getUnHandleSize();
                    int handleSize = recognitionProgress.getHandleSize();
                    if (StringUtils.isNotEmpty(handleUrl)) {
                        // Example: 5 files with 2 unhandled give the lines for 2 remaining and
                        // (3/5).
                        String[] descriptionArray = new String[]{"待处理文件剩余" + unHandleSize + "个",
                                "正在处理中(" + (handleSize - unHandleSize) + "/" + handleSize + ")"};
                        this.progressBarVisible(Boolean.TRUE, descriptionArray);
                    }
                }
                String taskUrls = getPageCache().get("taskUrls");
                // 已经处理完成，提示用户
                if (progress >= 100 && StringUtils.isEmpty(taskUrls)) {
                    // finishDialog runs only after loadFileResult has removed every URL from
                    // taskUrls, even if progress already reports 100.
                    finishDialog(recognitionProgress);
                }
                // While URLs remain, each poll consumes at most one result page per URL.
                if (StringUtils.isNotEmpty(taskUrls)) {
                    loadFileResult(taskUrls);
                }
            }
        }
    }

    /**
     * 完成处理
     *
     * @param recognitionProgress
     */
    private void finishDialog(RecognitionProgress recognitionProgress) {
        // 有错误则进行提示
        if (null != recognitionProgress && null != recognitionProgress.getRecognitionProgressErrors()
                && recognitionProgress.getRecognitionProgressErrors().size() > 0) {
            // Turns recognition errors into a retry list. Errors from Excel files only show their
            // messages. For other files, the page-level retry entries that loadFileResult cached
            // under the file name are used when present, and that key is then removed; otherwise
            // one file-level entry carries the error description.
            List<RecognitionProgressError> recognitionProgressErrors = recognitionProgress
                    .getRecognitionProgressErrors();
            recognitionProgress.setRecognitionProgressErrors(null);
            getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
            JSONArray retryArray = new JSONArray();
            for (RecognitionProgressError error : recognitionProgressErrors) {
                String errUrl = error.getUrl();
                String fileName = errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length());
                if (FileUtils.isExcel(fileName)) {
                    if (!StringUtils.isEmpty(error.getDescription())) {
                        getView().showErrorNotification(error.getDescription());
                    }
                    if (!StringUtils.isEmpty(error.getTipDescription())) {
                        getView().showTipNotification(error.getTipDescription());
                    }
                    continue;
                }
                String retryStr = getPageCache().get(fileName);
                if (StringUtils.isNotEmpty(retryStr)) {
                    JSONArray cacheArray = JSON.parseArray(retryStr);
                    retryArray.addAll(cacheArray);
                    getPageCache().remove(fileName);
                }
                if (StringUtils.isEmpty(retryStr)) {
                    JSONObject retry = new JSONObject();
                    retry.put("fileUrl", errUrl);
                    retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                    retry.put("failDescription", error.getDescription());
                    retryArray.add(retry);
                }
            }
            JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
            Map<String, Object> customParams = new HashMap<String, Object>(4);
            customParams.put("retryArray", retryArray);
            customParams.put("businessParam", businessParam);
            FormShowParameter showParameter = newPage("rim_inv_recognition_retry",
                    customParams, "retryCallback");
            showParameter.setCaption("识别失败重试列表");
            // The retry form opens only when the list is non-empty, so errors coming only from
            // Excel files open nothing.
            if (!CollectionUtils.isEmpty(retryArray)) {
                this.getView().showForm(showParameter);
            }
        }
        // Ends an upload run. It clears the progress state, re-enables the upload button, hides
        // the bar and shows the accumulated failed-import list. It then refreshes the badges and
        // re-verifies every invoice in the check-fail list so their stored status matches. A null
        // progress object skips only the retry handling.
        logger.info("台账发票采集:识别查验结果处理完毕：" + JSONObject.toJSONString(recognitionProgress));
        getPageCache().remove("progress");
        getPageCache().remove("taskUrls");
        // 放开文件的上传
        String itemKey = getPageCache().get(upload_itemKey);
        // Re-enables the button disabled in afterUpload, falling back to btn_upload when no key
        // was stored.
        if (StringUtils.isNotEmpty(itemKey)) {
            this.getView().setEnable(Boolean.TRUE, itemKey);
        } else {
            this.getView().setEnable(Boolean.TRUE, "btn_upload");
        }
        this.progressBarVisible(Boolean.FALSE, null);
        String failedInvoiceStr = getPageCache().get("failed_invoice");
        if (StringUtils.isNotEmpty(failedInvoiceStr)) {
            FormShowParameter failedListForm = new FormShowParameter();
            failedListForm.setFormId("rim_inv_import_fail");
            failedListForm.setCustomParam("invoiceFailedList", failedInvoiceStr);
            failedListForm.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(failedListForm);
            getPageCache().remove("failed_invoice");
        }
        this.refreshToolBarBadgeInfo();
        String saleListArray = getPageCache().get("saleListArray");
        if (StringUtils.isNotEmpty(saleListArray)) {
            getPageCache().remove("saleListArray");
        }
        String checkFailArray = getPageCache().get("checkFailArray");
        // 查验失败的发票重新校验并更新状态
        if (StringUtils.isNotEmpty(checkFailArray)) {
            // All serial numbers in the fail list are re-verified in one call. Each result's error
            // level is written back by serial number, with its type mapped through
            // getInvoiceTypeByAwsType.
            JSONArray invoiceArray = JSON.parseArray(checkFailArray);
            List<String> serialNos = Lists.newArrayList();
            for (int i = 0; i < invoiceArray.size(); i++) {
                serialNos.add(invoiceArray.getJSONObject(i).getString("serialNo"));
            }
            if (serialNos.size() > 0) {
                JSONArray verifyInvoiceArray = VerifyUtil.verifyBySerialNos(new HashMap(16), serialNos, true);
                logger.info("invoiceCollectPlugin verifyInvoiceArray:{}", verifyInvoiceArray);
                for (int i = 0; i < verifyInvoiceArray.size(); i++) {
                    String level = verifyInvoiceArray.getJSONObject(i).getString("errorLevel");
                    String serialNo = verifyInvoiceArray.getJSONObject(i).getString("serialNo");
                    String type = verifyInvoiceArray.getJSONObject(i).getString("invoiceType");
                    Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type);
                    VerifyUtil.updateDataStatus(level, serialNo, invoiceType, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 检查文件处理结果
     *
     * @param taskUrls
     */
    private void loadFileResult(String taskUrls) {
        // Consumes ready results for each in-flight upload URL, one page per call. task_<url>
        // holds the page count, task_handle_<url> the next page index starting at 1,
        // task_<url>_<n> that page's invoices and failed_task_<url>_<n> its failed imports. Each
        // consumed page advances the index. Once the index passes the page count the URL leaves
        // taskUrls, and removing the last one re-enables btn_upload. Failed recognitions become
        // retry entries cached under the file name for finishDialog.
        logger.info("loadFileResult taskUrls:{}", taskUrls);
        // taskUrls is the comma-joined list built in afterUpload, already in selection order.
        String[] urls = taskUrls.split(",");
        JSONArray invoiceArray = new JSONArray();
        JSONArray retryArray = new JSONArray();
        int size = urls.length;
        for (int i = 0; i < size; i++) {
            String url = urls[i];
            // 打开导出的结果文件
            String resultFile = getPageCache().get("exportResult_" + url);
            if (StringUtils.isNotEmpty(resultFile)) {
                // A result file exported for this URL is opened in the browser once, then its
                // cache key is removed.
                getView().openUrl(resultFile);
                getView().getPageCache().remove("exportResult_" + url);
            }
            String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            String taskResultSize = getPageCache().get("task_" + url);
            if (StringUtils.isNotEmpty(taskResultSize)) {
                int consumeSize = Integer.parseInt(taskResultSize);
                int taskIndex = 1;
                String taskHandleIndex = getPageCache().get("task_handle_" + url);
                if (StringUtils.isNotEmpty(taskHandleIndex)) {
                    taskIndex = Integer.parseInt(taskHandleIndex);
                }
                invoiceArray.clear();
                // The page index advances only when this page's result exists, so a page not yet
                // written is tried again on the next poll.
                String taskResult = getPageCache().get("task_" + url + "_" + taskIndex);
                String failedResult = getPageCache().get("failed_task_" + url + "_" + taskIndex);
                logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验处理中:" + taskResult);
                if (StringUtils.isNotEmpty(taskResult)) {
                    invoiceArray = JSON.parseArray(taskResult);
                    logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理开始：" + invoiceArray);
                    getPageCache().remove("task_" + url + "_" + taskIndex);
                    getPageCache().put("task_handle_" + url, (taskIndex + 1) + "");
                }
                // Failed imports for this page are added to the failed_invoice list that
                // finishDialog shows and then clears.
                if (StringUtils.isNotEmpty(failedResult)) {
                    JSONArray invoiceFailedResultArray = JSONArray.parseArray(failedResult);
                    // 合并已缓存的失败发票
                    String cachedFailedInvoice = getPageCache().get("failed_invoice");
                    if (StringUtils.isNotEmpty(cachedFailedInvoice)) {
                        JSONArray cachedFailedInvoiceArray = JSONArray.parseArray(cachedFailedInvoice);
                        invoiceFailedResultArray.addAll(cachedFailedInvoiceArray);
                    }
                    getPageCache().put("failed_invoice", invoiceFailedResultArray.toJSONString());
                }

                if (!CollectionUtils.isEmpty(invoiceArray)) {
                    retryArray.clear();
                    // 对数据进行处理，更新到缓存中
                    int invoiceSize = invoiceArray.size();
                    for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                        // An isFalse key with any value marks a page whose recognition failed. It
                        // becomes a retry item whose description names the file and page, e.g.
                        // page 2 of inv.pdf.
                        Object isFalse = invoice.get("isFalse");
                        if (isFalse != null) {
                            JSONObject retry = new JSONObject();
                            String errUrl = invoice.getString("pageUrl");
                            retry.put("fileUrl", errUrl);
                            retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                            String pageIndex = invoice.getString("pageIndex");
                            StringBuilder description = new StringBuilder();
                            description.append(fileName).append('第').append(pageIndex).append("页识别失败，请重试");
                            retry.put("failDescription", description.toString());
                            retryArray.add(retry);
                            // Retry entries already cached for the file are merged in, and the
                            // combined list is stored back under the file name.
                            String retryArrayStr = getPageCache().get(fileName);
                            if (!StringUtils.isEmpty(retryArrayStr)) {
                                JSONArray cacheRetry = JSON.parseArray(retryArrayStr);
                                retryArray.addAll(cacheRetry);
                            }
                            getPageCache().put(fileName, retryArray.toJSONString());
                        } else {
                            // invoice_info is copied to invoiceMessage before the invoice is
                            // filed.
                            invoice.put("invoiceMessage", invoice.getString("invoice_info"));
                            this.refreshInvoiceDate(invoice);
                        }
                    }
                    this.refreshCardEntry();
                    logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理完毕:" + invoiceArray);
                }
                // Example: with 2 pages, pages 1 and 2 are consumed on two polls, and the URL
                // finishes on the third poll, when the index read is 3. A page count of 0 finishes
                // at once.
                if (consumeSize == 0 || taskIndex > consumeSize) {
                    getPageCache().remove("task_" + url);
                    getPageCache().remove("task_handle_" + url);
                    // 处理完成，移除任务，放开文件上传的功能
                    if (taskUrls.indexOf(',') != -1) {
                        // 移除处理完的这个文件（处理完的不一定是排在第一的那个）
                        taskUrls = ("," + taskUrls + ",").replace("," + url + ",", ",").replaceAll("^,|,$", "");
                        // Example: removing b from "a,b,c" wraps it as ",a,b,c,", replaces ",b,"
                        // with "," and trims the edge commas to give "a,c", whatever the position
                        // of the finished URL.
                        getPageCache().put("taskUrls", taskUrls);
                    } else {
                        // With the last URL done, taskUrls disappears, which lets process call
                        // finishDialog once progress reaches 100.
                        getPageCache().remove("taskUrls");
                        getView().setEnable(Boolean.TRUE, "btn_upload");
                    }
                }
            }
        }
    }

}

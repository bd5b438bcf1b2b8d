/*
 * Runs a mobile page with two tabs, one listing the user's collected invoices and one listing
 * attachments, each in its own card entry. afterCreateNewData decides from operate permissions
 * which tabs to show and fills each list through a query filter built from the drop-down fields
 * and the rim_user custom parameter. Changes to the selection, from row clicks, select-all
 * checkboxes, panel clicks, refreshes, filter changes and deletions, lead to updateSelectionInfo.
 * It stores the chosen invoice ids with amounts and the distinct attachment ids in the page cache
 * as JSON and updates labels, counters and save-button text. The save buttons read those cache
 * entries back, and page-cache flags keyed by user id plus tab id stop the select-all handler from
 * reacting when code resets a checkbox.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.AttachOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.HandworkOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.InvoiceListOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.UploadOperateService;

/**
 * The form framework calls back into this plugin for button clicks, card-row clicks,
 * pull-to-refresh, row data binding and tab switches; registerListener wires these up.
 */
public class InvoiceCollectMobilePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, PullRefreshListener
    , EntryGridBindDataListener, TabSelectListener {

    /**
     * Written to only by customEvent, which logs each incoming custom event.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceCollectMobilePlugin.class);
    /**
     * Control keys registered for clicks in registerListener; each key has its own case in click.
     */
    private final String[] buttons = new String[]{"save_btn1", "save_btn2", "del_btn1", "del_btn2",
        "cardentryflexpanelap1", "cardentryflexpanelap6", "manual"};

    /**
     * Model field keys of the invoice filters; the type and expense-status fields hold
     * comma-separated lists, and the date fields hold the codes "1" to "6" read by getqFilter and
     * getqFilter1.
     */
    private static final String INVOICE_TYPE_MULDROP = "invoice_type_muldrop";
    private static final String EXPENSE_STATUS_MULDROP = "expense_status_muldrop";
    private static final String INVOICE_DATE_DROP = "invoice_date_drop";
    private static final String INVOICE_DATE_DROP2 = "invoice_date_drop2";


    private static final String SORT_DROP = "sort_drop";

    /**
     * ENTRYENTITY is the invoice card entry and ENTRYENTITY1 the attachment card entry; TABAP
     * holds the two tabs whose keys follow.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY1 = "entryentity1";
    public static final String TABAP = "tabap";
    public static final String INVOICE_TAB = "invoice_collect";
    public static final String ATTACH_TAB = "attachment_collect";
    /**
     * Used as the action id of the close callback for both detail forms opened in entryRowClick;
     * closedCallBack checks for it to decide on reloading the invoice list.
     */
    private static final String KEY_LEAVE_DAYS = "inv_detail";

    /**
     * Set in afterCreateNewData from the needUpload custom parameter.
     */
    private boolean UPLOAD_FLAG = Boolean.FALSE;

    /**
     * Only the invoice entry gets the data-bind listener, so entryGridBindData runs for invoice
     * rows and never for attachment rows.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(this.buttons);
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);
        CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
        cardEntry1.addRowClickListener(this);
        cardEntry1.addPullRefreshlisteners(this);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }


    /**
     * For each row being bound, parses the row's invoice_info string as a JSON object and hands
     * its map and the row index to H5InvoiceListService.setTag. A row whose invoice_info is not a
     * JSON object makes the parse or getInnerMap fail.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        e.getRows().stream().forEach(row->{
            int index = row.getRowIndex();
            DynamicObject dynamicObject = row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY,"" );
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, index);
        });
    }

    /**
     * Reloads a list only when the changed field is a filter of the tab now shown, then handles
     * the two select-all checkboxes, which rebuild the entry's selection from scratch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();

        // Base of the page-cache flag keys: the user id followed by the tab id, so user 100 on the
        // invoice tab gives "100invoice_collect", and the flag for the first checkbox is
        // "100invoice_collectall_check_btn1".
        String cacheKey1 = RequestContext.get().getUserId() + tabId;

        // Any of the four invoice filters reloads the invoice list; calculateTotalAmount then
        // recomputes the selection info and unchecks the select-all box of the current tab.
        if (StringUtils.equals(INVOICE_TAB, tabId) && Arrays.asList(SORT_DROP, EXPENSE_STATUS_MULDROP, INVOICE_DATE_DROP, INVOICE_TYPE_MULDROP).contains(fieldKey)) {
            fillEntryEntity();
            calculateTotalAmount();
        } else if (StringUtils.equals(ATTACH_TAB, tabId) && StringUtils.equals(INVOICE_DATE_DROP2, fieldKey)) {
            fillAttachEntryEntity();
            calculateTotalAmount();
        }
        if (StringUtils.equals("all_check_btn1", fieldKey)) {
            // the flag is set when the checkbox is reset by code, so that change is ignored here
            String cachevalue = this.getPageCache().get(cacheKey1 + "all_check_btn1");
            if (StringUtils.isNotBlank(cachevalue)) {
                this.getPageCache().remove(cacheKey1 + "all_check_btn1");
                return;
            }

            Boolean allCheckValue = (Boolean) getModel().getValue("all_check_btn1");
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            // Clearing both the server-side entry state and the client's selected rows first means
            // that unchecking leaves nothing selected, and checking starts from an empty
            // selection.
            cardEntry.clearEntryState();
            ((FormView) getView()).getClientProxy().invokeControlMethod("entryentity", "clearSelRows", new Object[]{});
            if (allCheckValue) {
                List<Integer> arr = Lists.newLinkedList();
                // Selects every index from 0 up to but not including the entry data's end index;
                // an end index of 3 selects rows 0, 1 and 2, and an end index of 0 selects
                // nothing.
                int endIndex = cardEntry.getEntryData().getEndIndex();
                for (int i = 0; i < endIndex; i++) {
                    arr.add(Integer.valueOf(i));
                }
                int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
                cardEntry.selectRows(arr1, 1);
            }

            // Selection info is recomputed from both entries, since the cached attachment ids
            // combine invoice attachments with selected attachments.
            cardEntry = this.getView().getControl(ENTRYENTITY);
            CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
            updateSelectionInfo(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
        } else if (StringUtils.equals("all_check_btn2", fieldKey)) {
            // Same flow as the invoice checkbox above, applied to the attachment entry and the
            // all_check_btn2 flag.
            String cachevalue = this.getPageCache().get(cacheKey1 + "all_check_btn2");
            if (StringUtils.isNotBlank(cachevalue)) {
                this.getPageCache().remove(cacheKey1 + "all_check_btn2");
                return;
            }
            Boolean allCheckValue = (Boolean) getModel().getValue("all_check_btn2");
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY1);
            cardEntry.clearEntryState();
            ((FormView) getView()).getClientProxy().invokeControlMethod("entryentity1", "clearSelRows", new Object[]{});
            if (allCheckValue) {
                List<Integer> arr = Lists.newLinkedList();
                int endIndex = cardEntry.getEntryData().getEndIndex();
                for (int i = 0; i < endIndex; i++) {
                    arr.add(Integer.valueOf(i));
                }
                int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
                cardEntry.selectRows(arr1, 1);
            }
            cardEntry = this.getView().getControl(ENTRYENTITY);
            CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
            updateSelectionInfo(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
        }
        // Runs after every change that did not return early; the flag branches above return before
        // reaching it.
        this.getPageCache().remove(cacheKey1);
    }

    /**
     * Does no arithmetic itself: it recomputes the selection info from both entries and then
     * unchecks the select-all box of the current tab through hideAllCheckButton.
     */
    private void calculateTotalAmount() {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        CardEntry cardEntry2 = this.getView().getControl(ENTRYENTITY1);
        updateSelectionInfo(cardEntry.getSelectRows(), cardEntry2.getSelectRows());
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        hideAllCheckButton(tabId);
    }

    /**
     * Runs once on page creation. It sets header visibility from needUpload, hides what the bill
     * type does not allow, fills the allowed lists, picks the start tab, refreshes the shared
     * selection info and configures the upload control.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object needUploadObj = customParams.get("needUpload");
        String billType = (String) customParams.get("billType");
        // Both flags come from FpzsMainService for the billType custom parameter; the list for a
        // tab is loaded only when its flag is true.
        Boolean showAttach = FpzsMainService.showOperate(this, billType, "operate_attach_upload");
        Boolean showInvoice = FpzsMainService.showOperate(this, billType, "operate_upload");
        // A missing or false needUpload hides the header; only a true value shows it.
        if (!ObjectUtils.isEmpty(needUploadObj) && (Boolean) needUploadObj) {
            getView().setVisible(true, "head");
            UPLOAD_FLAG = true;
        } else {
            getView().setVisible(false, "head");
            UPLOAD_FLAG = false;
        }
        // Without invoice upload permission the invoice tab and its upload and manual-entry
        // controls are hidden, and the tab is also disabled.
        if (!showInvoice) {
            getView().setVisible(false, "list_imageap_upload");
            getView().setVisible(false, "manual");
            getView().setVisible(false, INVOICE_TAB);
            getView().setEnable(false, INVOICE_TAB);
        }

        if (!showAttach) {
            getView().setVisible(false, "list_imageap_attach");
            getView().setVisible(false, ATTACH_TAB);
        }


        if (showInvoice) {
            fillEntryEntity();
        }

        if (showAttach) {
            fillAttachEntryEntity();
        } else {
            // entryRowClick passes this value on to the invoice detail form; when attachments are
            // allowed nothing is stored, so the detail form gets null.
            getPageCache().put("showAttach", "0");
        }

        // The invoice tab is hidden in this case, so the attachment tab is activated to avoid
        // opening on a hidden tab.
        if (!showInvoice && showAttach) {
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab(ATTACH_TAB);
        }

        InvoiceListOperateService operate = new InvoiceListOperateService("imageap_invoicelist", this);
        operate.refreshSelectedInfo("close");

        // Reads the rim_fpzs configuration, whose filetype and scan entries loadUploadPlugin uses.
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        loadUploadPlugin(fpzsConfig);
    }


    /**
     * Loads the invoice list in two steps: it queries at most 2000 matching rim_invoice primary
     * keys in the chosen order, then has H5InvoiceListService load the list by an id-in filter
     * with the same order.
     */
    private void fillEntryEntity() {
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{this.getqFilter(null)}, this.getOrderBys(), 2000);
        // With no matching keys, the entry is emptied here and loadList is never called with an
        // empty id list.
        if (CollectionUtils.isEmpty(pks)) {
            clearListData(ENTRYENTITY);
            return;
        }
        QFilter filter = new QFilter("id", "in", pks);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        h5InvoiceListService.loadList(filters, this.getOrderBys());
    }

    /**
     * Builds the invoice filter from a fixed delete condition, an owner condition and the optional
     * type, expense-status and date conditions. The MobileSearch argument is not read.
     */
    private QFilter getqFilter(MobileSearch mobileSearch) {
        QFilter qFilters = new QFilter("delete", "=", "1");

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A positive rim_user custom parameter restricts invoices to that collecting rim_user;
        // zero or below falls back to the current user as collect_user.
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        if (rim_user > 0) {
            qFilters.and(new QFilter("collect_user_entry.rim_user", "=", rim_user));
        } else {
            qFilters.and(new QFilter("collect_user_entry.collect_user", "=", Long.valueOf(RequestContext.get().getUserId())));
        }

        if (StringUtils.isNotBlank(this.getView().getModel().getValue(INVOICE_TYPE_MULDROP))) {
            String invoiceTypes = (String) this.getView().getModel().getValue(INVOICE_TYPE_MULDROP);
            // Splits the comma list, drops blank parts and parses each as a Long, so a non-numeric
            // part throws NumberFormatException. A list containing 1 adds no type condition: "1,4"
            // keeps all types, while "4,5" gives invoice_type in [4, 5].
            List<Long> invoiceTypeList = Arrays.stream(invoiceTypes.split(",")).filter(b -> StringUtils.isNotBlank(b)).map(c -> Long.valueOf(c)).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(invoiceTypeList) && !invoiceTypeList.contains(Long.valueOf(1))) {
                QFilter qFilter2 = new QFilter("invoice_type", "in", invoiceTypeList);
                qFilters = qFilter2.and(qFilters);
            }
        }

        if (StringUtils.isNotBlank(this.getView().getModel().getValue("expense_status_muldrop"))) {
            String expenseStatus = (String) this.getView().getModel().getValue("expense_status_muldrop");
            List<String> expenseStatusList = Arrays.stream(expenseStatus.split(",")).filter(b -> StringUtils.isNotBlank(b)).collect(Collectors.toList());
            // Statuses stay strings, and a list containing "0" adds no status condition; "2,3"
            // gives expense_status in ["2", "3"].
            if (!CollectionUtils.isEmpty(expenseStatusList) && !expenseStatusList.contains("0")) {
                QFilter qFilter2 = new QFilter("expense_status", "in", expenseStatusList);
                qFilters = qFilter2.and(qFilters);
            }
        }

        // the date range applies to the field chosen for sorting
        if (!ObjectUtils.isEmpty(this.getView().getModel().getValue(INVOICE_DATE_DROP))) {
            // The date condition uses invoice_date only when sort_drop is invoice_date, and
            // createtime otherwise, matching the order chosen in getOrderBys.
            String orderByFiled = "createtime";
            if (!ObjectUtils.isEmpty(this.getView().getModel().getValue(SORT_DROP)) && StringUtils.equals("invoice_date", (String) this.getView().getModel().getValue(SORT_DROP))) {
                orderByFiled = "invoice_date";
            }

            String invoiceDate = (String) this.getView().getModel().getValue(INVOICE_DATE_DROP);
            // Codes 1 to 3 bound the range to today, this week and this month. Codes 4 to 6 run
            // from the start of the three-month, half-year or one-year period up to the last date
            // of the current month. Any other code adds no date condition.
            if (StringUtils.equals("1", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getDayStart(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getDayEnd(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("2", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDayOfWeek());
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDayOfWeek());
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("3", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfMonth(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("4", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("5", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfHalfYear(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("6", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfOneYear(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            }
        }
        return qFilters;
    }


    /**
     * Sets up the camera and file upload control shared by both tabs. A null config keeps the
     * defaults: any file type, with the scan panel left visible.
     */
    private void loadUploadPlugin(Map<String, String> fpzsConfig) {
        String fileType = "*";
        if (fpzsConfig != null) {
            if ("image".equals(fpzsConfig.get("filetype"))) {
                fileType = "image/*";
            }
            // A scan value of "0" hides the scan panel; any other value, or none, leaves it as is.
            if ("0".equals(fpzsConfig.get("scan"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap_scan"});
            }
        }
        CustomControl uploadCustomControlAp = this.getControl("customcontrolap_upload");
        RequestContext request = RequestContext.get();
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("flexKey", "list_imageap_upload,list_imageap_attach");
        cameraUploadParam.put("fileType", fileType + "|image/*");
        // Uploads go to attachment/upload.do under the client's full context path, and fid carries
        // the entity id of this control's view.
        cameraUploadParam.put("uploadUrl", request.getClientFullContextPath() + "attachment/upload.do");
        cameraUploadParam.put("fid", uploadCustomControlAp.getView().getEntityId());
        uploadCustomControlAp.setData(cameraUploadParam);
    }

    /**
     * Sends the client action "u" with the entry key as k and cardmode set to 1.
     */
    private void setShoppingCartModel(String entryentity) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("k", entryentity);
        data.put("cardmode", 1);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", data);
    }

    /**
     * Removes every row of the given entry from the model.
     */
    private void clearListData(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }


    /**
     * Rebuilds the attachment list: it empties the entry, queries at most 200 attachments matching
     * getqFilter1, newest create_time first, and writes each one into a new row.
     */
    private void fillAttachEntryEntity() {
        this.clearListData(ENTRYENTITY1);
        AttachQueryService attachQueryService = new AttachQueryService();
        DynamicObjectCollection attachList = attachQueryService.queryByFilter(this.getqFilter1(null), this.getOrderBys1(), 200);

        // Each attachment becomes an ordered map of five values, with the stored URL turned into a
        // preview URL and the create time formatted as yyyy-MM-dd HH:mm:ss.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) attachList.stream().map(attach -> {
            Map<String, Object> temMap = Maps.newLinkedHashMap();
            temMap.put("id", attach.getLong("id"));
            temMap.put("attach_name", attach.getString("attach_name"));
            temMap.put("remark", attach.getString("remark"));
            temMap.put("attach_url", getServerPictureUrl(attach.getString("attach_url")));
            temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            return temMap;
        }).collect(Collectors.toList());

        // attachment entry fields carry the suffix "2"
        this.getModel().beginInit();
        // Rows are written between beginInit and endInit so that the setValue calls do not raise
        // change events; updateView then pushes the rebuilt entry to the client.
        resultList.stream().forEach(map -> {
            int row = this.getModel().createNewEntryRow("entryentity1");
            map.entrySet().stream().forEach(modelEntry -> {
                // The map key "id" is written to id2 and "attach_name" to attach_name2;
                // confirmCallBack, entryRowClick and getAttachIdUnion read the id2 field.
                this.getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row);
            });
        });
        this.getModel().endInit();
        this.getView().updateView("entryentity1");
    }

    /**
     * Converts a stored attachment URL into a preview URL through UrlService.
     */
    public String getServerPictureUrl(String attachUrl) {
        return UrlService.getAttachmentPreviewUrl(attachUrl);
    }

    /**
     * Dispatches on the action id of the closed child form. An attachment upload reloads the
     * attachment list, and a push_pc close either hands off to the push_pc operate or closes this
     * page.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("imageap_upload".equals(actionId) || "imageap_handwork".equals(actionId)) {

        } else if ("imageap_attach".equals(actionId)) {
            fillAttachEntryEntity();
        } else if ("push_pc".equals(actionId)) {
            // Only the return values "import" and "cancel" trigger anything; any other value from
            // push_pc is ignored.
            if ("import".equals(closedCallBackEvent.getReturnData())) {
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.closedCallBack(closedCallBackEvent);
            } else if ("cancel".equals(closedCallBackEvent.getReturnData())) {
                this.getView().close();
            }
        } else if (KEY_LEAVE_DAYS.equals(actionId) && returnData != null) {
            // Both detail forms close with this action id and receive "row" in their custom
            // params, but only a returned map with a non-null "row" reloads the list, and it is
            // always the invoice list.
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            Object rowObj = returnDataMap.get("row");
            if (rowObj != null) {
                fillEntryEntity();
            }
        }
    }

    /**
     * Handles every registered button. The current tab id and the user id form the page-cache flag
     * key used by the panel cases.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        String cacheBaseKey = RequestContext.get().getUserId() + tabId;
        switch (key) {
            // Needs at least one selected invoice row, and at least one of the two counters
            // written by updateSelectionInfo must be positive; otherwise a tip shows for 2000
            // milliseconds and nothing else happens.
            case "save_btn1":
                int[] rows = cardEntry.getSelectRows();
                String invSelectedCnt = (String) getModel().getValue("inv_selected_cnt");
                String attachSelectedCnt = (String) getModel().getValue("attach_selected_cnt");
                if (rows.length < 1 || (Integer.parseInt(invSelectedCnt) < 1 && Integer.parseInt(attachSelectedCnt) < 1)) {
                    this.getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u53d1\u7968", 2000);
                    return;
                }
                // The ids come from the page cache written by updateSelectionInfo, not from the
                // rows selected right now.
                Map<String, Object> data = getReturnDataToParent();
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                Object needUploadObj = customParams.get("needUpload");
                // In upload mode the selection is merged into the index page's selected set, found
                // through indexPageId in the operate's custom params, and the push_pc operate runs
                // in place of returning data to the parent.
                if (!ObjectUtils.isEmpty(needUploadObj) && (Boolean) needUploadObj) {
                    AbstractOperateService operate = AbstractOperateService.newInstance("imageap_invoicelist", this);
                    if(operate != null && !CollectionUtils.isEmpty(data)){
                        Map<Long, BigDecimal> invoiceIds = (LinkedHashMap) data.get("invoiceIds");
                        List<Long> attachIds = (List<Long>) data.get("attachIds");
                        String indexPageId = (String) operate.getCustomParams().get("indexPageId");
                        AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);
                        operate.refreshSelectedInfo("close");
                    }
                    AbstractOperateService pushPcOperate = AbstractOperateService.newInstance("push_pc", this);
                    pushPcOperate.operate();
                    break;
                } else {
                    // Outside upload mode the invoice and attachment ids go straight back to the
                    // parent form and this page closes.
                    this.getView().returnDataToParent(data);
                    this.getView().close();
                }
                break;
            // Same check as above, but on the attachment entry's selection; this button always
            // returns the data and closes, with no upload-mode branch.
            case "save_btn2":
                cardEntry = this.getView().getControl(ENTRYENTITY1);
                int[] rows1 = cardEntry.getSelectRows();
                String invSelectedCnt1 = (String) getModel().getValue("inv_selected_cnt");
                String attachSelectedCnt1 = (String) getModel().getValue("attach_selected_cnt");
                if (rows1.length < 1 || (Integer.parseInt(invSelectedCnt1) < 1 && Integer.parseInt(attachSelectedCnt1) < 1)) {
                    this.getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u9644\u4ef6", 2000);
                    return;
                }
                Map<String, Object> data1 = getReturnDataToParent();
                this.getView().returnDataToParent(data1);
                this.getView().close();
                break;
            // Asks for confirmation, with the selected row count in the message; the Yes answer is
            // handled in confirmCallBack under the callback id "bar_del".
            case "del_btn1":
                int[] rows2 = cardEntry.getSelectRows();
                if (rows2.length < 1) {
                    this.getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u53d1\u7968", 2000);
                    return;
                }
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), "\u6211\u518d\u60f3\u60f3");
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), "\u5220\u9664");
                this.getView().showConfirm(String.format("\u786e\u8ba4\u5c06\u8fd9%s\u4e2a\u53d1\u7968\u5220\u9664\uff1f", rows2.length), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps);
                break;
            // Shares the "bar_del" callback with the invoice delete, so confirmCallBack uses the
            // current tab, not the button, to decide what to delete.
            case "del_btn2":
                cardEntry = this.getView().getControl(ENTRYENTITY1);
                int[] rows3 = cardEntry.getSelectRows();
                if (rows3.length < 1) {
                    this.getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u9644\u4ef6", 2000);
                    return;
                }
                Map<Integer, String> btnNameMaps1 = new HashMap<>(2);
                btnNameMaps1.put(MessageBoxResult.No.getValue(), "\u6211\u518d\u60f3\u60f3");
                btnNameMaps1.put(MessageBoxResult.Yes.getValue(), "\u5220\u9664");
                this.getView().showConfirm(String.format("\u786e\u8ba4\u5c06\u8fd9%s\u4e2a\u9644\u4ef6\u5220\u9664\uff1f", rows3.length), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps1);
                break;
            case "manual":
                // Copies the custom parameters cached for the parent view's page into this page's
                // cache before the manual-entry operate runs, so a parent view must exist.
                Map<String,Object> indexCacheParam = FpzsMainService.getCustomParam(this.getView().getParentView().getPageId());
                FpzsMainService.cacheCustomParam(this,SerializationUtils.toJsonString(indexCacheParam));

                AbstractOperateService handworkOperate = new HandworkOperateService("imageap_handwork", this);
                handworkOperate.operate();
                break;
            // Recomputes the selection after a card-panel click, then unchecks the select-all box
            // with the flag set, so that the propertyChanged raised by the reset returns early.
            // The flag is removed again right after.
            case "cardentryflexpanelap1":
                CardEntry cardEntry2 = (CardEntry) getControl(ENTRYENTITY1);
                updateSelectionInfo(cardEntry.getSelectRows(), cardEntry2.getSelectRows());
                getPageCache().put(cacheBaseKey + "all_check_btn1", "1");
                hideAllCheckButton(tabId);
                getPageCache().remove(cacheBaseKey + "all_check_btn1");
                break;
            // Mirror of the previous case, using the all_check_btn2 flag.
            case "cardentryflexpanelap6":
                CardEntry cardEntry6 = (CardEntry) getControl(ENTRYENTITY1);
                updateSelectionInfo(cardEntry.getSelectRows(), cardEntry6.getSelectRows());
                getPageCache().put(cacheBaseKey + "all_check_btn2", "1");
                hideAllCheckButton(tabId);
                getPageCache().remove(cacheBaseKey + "all_check_btn2");
                break;

            // Any other clicked key closes the page.
            default:
                this.getView().close();
                break;
        }
    }

    /**
     * Forwards camera and file upload events that have non-empty arguments: arguments containing
     * "imageap_upload" go to the invoice upload service, all others to the attachment service.
     * Other events are only logged.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        LOGGER.info("MobileIndexPlugin.customEvent:{},{}", eventName, eventArgs);
        if (("cameraUploadStart".equals(eventName) || "cameraUpload".equals(eventName) || "mobileFileUpload".equals(eventName))
            && StringUtils.isNotEmpty(e.getEventArgs())) {
            if (e.getEventArgs().contains("imageap_upload")) {
                new UploadOperateService("imageap_upload", this).customEvent(e);
            } else {
                new AttachOperateService("imageap_attach", this).customEvent(e);
            }
        }
    }

    /**
     * Reads back the JSON that updateSelectionInfo stored under invoiceIds and attachIds. A
     * missing or blank entry leaves an empty map or list, so the result always has both keys, in
     * the order invoiceIds, attachIds.
     */
    private Map<String, Object> getReturnDataToParent() {
        Map<String, Object> data = new LinkedHashMap<>(2);
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
        List<Long> attachIds = Lists.newArrayList();

        String cacheValue = getPageCache().get("invoiceIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            invoiceIds = (Map<Long, BigDecimal>) JSON.parseObject(cacheValue, LinkedHashMap.class);
        }

        cacheValue = getPageCache().get("attachIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            attachIds = (List<Long>) JSON.parseObject(cacheValue, List.class);
        }

        data.put("invoiceIds", invoiceIds);
        data.put("attachIds", attachIds);

        return data;
    }

    /**
     * Despite its name, this hides nothing: it sets the invoice select-all checkbox to false on
     * the invoice tab, and the attachment checkbox to false on any other tab.
     */
    private void hideAllCheckButton(String tabId) {
        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            getModel().setValue("all_check_btn1", Boolean.FALSE);
        } else {
            getModel().setValue("all_check_btn2", Boolean.FALSE);

        }
    }

    /**
     * Runs after a delete confirmation. The tab now shown picks the entry whose selected rows are
     * acted on, and only a Yes answer with at least one selected row goes on.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        if (StringUtils.equals(ATTACH_TAB, tabId)) {
            cardEntry = this.getView().getControl(ENTRYENTITY1);
        }

        int[] delRows = cardEntry.getSelectRows();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (delRows.length < 1) {
                return;
            }
            Long collectUser = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long rimUser = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
            List<Long> ids = new ArrayList<>(delRows.length);
            // Selected attachments are not removed by a delete call here; their ids go to
            // AttachSaveService.batchUpdateCreatorid and the attachment list is reloaded.
            if (StringUtils.equals(ATTACH_TAB, tabId)) {
                Arrays.stream(delRows).forEach(c -> {
                    DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY1).get(c);
                    ids.add(Long.valueOf(dynamicObject.getLong("id2")));
                });
                setAttachCreatorid(ids);
                fillAttachEntryEntity();
            } else {
                // For invoices, the id of each selected row is collected and its collection
                // relation removed for the current user and rim_user, before the invoice list is
                // reloaded.
                Arrays.stream(delRows).forEach(c -> {
                    DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
                    ids.add(Long.valueOf(dynamicObject.getLong("id")));
                });
                delInvoices(ids, collectUser, rimUser);
                fillEntryEntity();
            }

            // Selection info is recomputed from both entries after the reload, then the select-all
            // box is unchecked and a success notice shows for 2000 milliseconds.
            cardEntry = this.getView().getControl(ENTRYENTITY);
            CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
            updateSelectionInfo(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
            hideAllCheckButton(tabId);
            this.getView().showSuccessNotification("\u5220\u9664\u6210\u529f", 2000);

        }
    }

    /**
     * Passes the attachment ids to AttachSaveService in a single batch call.
     */
    private void setAttachCreatorid(List<Long> ids) {
        AttachSaveService attachSaveService = new AttachSaveService();
        attachSaveService.batchUpdateCreatorid(ids);
    }

    /**
     * Makes one deleteRelation call per id, in list order; an exception stops the loop and leaves
     * the relations of the earlier ids already removed.
     */
    private void delInvoices(List<Long> ids, Long collectUser, Long rimUser) {
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        ids.stream().forEach(c -> {
            invoiceSaveService.deleteRelation(c, collectUser, rimUser);
        });
    }

    /**
     * Opens a floating detail form for the clicked row. The per-user CacheHelper entry, stored
     * with an expiry argument of 3, blocks a repeat open of the same entry type while it lasts.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap<>(2);

        // Both detail forms get the row index, allowEdit false and freshAttachNum true; the row
        // index returns through closedCallBack.
        value.put("row", currentRow);

        boolean allowEdit = false;
        value.put("allowEdit", allowEdit);

        boolean freshAttachNum = true;
        value.put("freshAttachNum", freshAttachNum);

        // the short-lived cache entry keeps a quick second click from opening the detail twice
        if (StringUtils.equals(ENTRYENTITY, clickCardEntry.getEntryKey())
            && StringUtils.isBlank(CacheHelper.get(ENTRYENTITY + "RowClick" + RequestContext.get().getUserId()))) {
            CacheHelper.put(ENTRYENTITY + "RowClick" + RequestContext.get().getUserId(), "1", 3);

            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
            // The invoice detail gets the row's id as a string, and the names of this page's
            // attachment-count and attachment-id fields as values, plus relationType "3" and the
            // cached showAttach value.
            value.put("mainIds", dynamicObject.getString("id"));
            value.put("inv_attach_cnt", "inv_attach_cnt");
            value.put("attach_ids", "attach_ids");
            value.put("relationType", "3");
            String showAttach = getPageCache().get("showAttach");
            value.put("showAttach", showAttach);

            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_inv_update");
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(ENTRYENTITY1, clickCardEntry.getEntryKey())
            && StringUtils.isBlank(CacheHelper.get(ENTRYENTITY1 + "RowClick" + RequestContext.get().getUserId()))) {
            // The attachment detail gets the attachment id from id2, the entry key and the names
            // of this entry's name and remark fields.
            CacheHelper.put(ENTRYENTITY1 + "RowClick" + RequestContext.get().getUserId(), "1", 3);
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY1).get(currentRow);
            value.put("id", dynamicObject.getLong("id2"));
            value.put("entryentity", ENTRYENTITY1);
            value.put("attach_name", "attach_name2");
            value.put("attach_remark", "remark2");
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        }

        // Selection info is refreshed after every row click, including clicks whose detail form
        // was blocked by the cache entry.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
        updateSelectionInfo(cardEntry.getSelectRows(), cardEntry1.getSelectRows());

    }

    /**
     * Derives all selection state from the selected rows. For invoice rows with totals 100.00 and
     * null, the total is 100.00 and invoiceIds maps the first id to 100.00 and the second to 0.
     */
    private void updateSelectionInfo(int[] selectRows, int[] attachSelectRows) {
        // A one-element array lets the lambda below add to the running total.
        BigDecimal[] totalAmount = new BigDecimal[]{BigDecimal.ZERO};
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>();
        Arrays.stream(selectRows).forEach(c -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
            BigDecimal totalAmount1 = dynamicObject.getBigDecimal("total_amount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("total_amount");
            totalAmount[0] = totalAmount[0].add(totalAmount1);
            invoiceIds.put(dynamicObject.getLong("id"), totalAmount1);
        });

        // The cached attachment ids merge the selected invoices' attachments with the selected
        // attachments, as computed by getAttachIdUnion.
        List<Long> attachIds = getAttachIdUnion(selectRows, attachSelectRows);
        getPageCache().remove("invoiceIds");
        getPageCache().put("invoiceIds", JSON.toJSONString(invoiceIds));
        getPageCache().remove("attachIds");
        getPageCache().put("attachIds", JSON.toJSONString(attachIds));

        // Both tabs' label pairs and sum fields get the same count and total, so either tab shows
        // the full selection.
        Label labelap = this.getView().getControl("labelap1");
        Label labelap4 = this.getView().getControl("labelap4");
        labelap.setText(String.format("\u5df2\u9009%s\u5f20\u53d1\u7968\uff0c\u5408\u8ba1", selectRows.length));
        labelap4.setText(String.format("\u5df2\u9009%s\u5f20\u53d1\u7968\uff0c\u5408\u8ba1", selectRows.length));
        getModel().setValue("sum_amount", totalAmount[0]);
        getModel().setValue("sum_amount2", totalAmount[0]);
        getModel().setValue("inv_selected_cnt", Integer.valueOf(selectRows.length));
        labelap = this.getView().getControl("labelap2");
        labelap4 = this.getView().getControl("labelap5");

        labelap.setText(String.format("\u5143\uff0c%s\u5f20\u9644\u4ef6", attachIds.size()));
        labelap4.setText(String.format("\u5143\uff0c%s\u5f20\u9644\u4ef6", attachIds.size()));
        getModel().setValue("attach_selected_cnt", Integer.valueOf(attachIds.size()));
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        // Passes the user-plus-tab edit_btn1 flag along with the current tab id.
        String cacheValue = this.getPageCache().get(RequestContext.get().getUserId() + tabId + "edit_btn1");
        setButtonStyle(tabId, cacheValue);
    }

    /**
     * Distinct ids of the attachments of the selected invoices together with the selected attachments.
     */
    private List<Long> getAttachIdUnion(int[] selectRows, int[] attachSelectRows) {
        // Invoice attachments come first, in row order, then the selected attachments; distinct
        // keeps the first occurrence. A selected invoice with attach_ids "11,12" plus a selected
        // attachment whose id2 is 12 gives [11, 12].
        List<Long> invAttachIds = Lists.newLinkedList();
        Arrays.stream(selectRows).forEach(c -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
            String attachIds = dynamicObject.getString("attach_ids");
            if (StringUtils.isBlank(attachIds)) {
                return;
            }
            // attach_ids is a comma list of numbers; a non-numeric part throws
            // NumberFormatException.
            List<Long> invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds, ",")).map(invAttachId -> Long.valueOf(invAttachId)).collect(Collectors.toList());
            invAttachIds.addAll(invAttachIdsTemp);
        });

        Arrays.stream(attachSelectRows).forEach(c -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY1).get(c);
            invAttachIds.add(Long.valueOf(dynamicObject.getLong("id2")));
        });

        List<Long> collect = invAttachIds.stream().distinct().collect(Collectors.toList());
        return collect;
    }

    /**
     * Sets the save-button text of the current tab from that tab's selected row count, with the
     * count added when above zero, for example 3. Tab ids other than the two known ones update
     * nothing.
     */
    private void setButtonStyle(String tabId, String cacheValue) {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        if (StringUtils.equals(ATTACH_TAB, tabId)) {
            cardEntry = this.getView().getControl(ENTRYENTITY1);
        }
        int[] selectRows = cardEntry.getSelectRows();
        Map<String, Object> ctrl = new HashMap<>();

        if (selectRows.length > 0) {
            ctrl.put("text", new LocaleString(String.format("\u786e\u5b9a\u6dfb\u52a0\uff08%s\uff09", selectRows.length)));
        } else {
            ctrl.put("text", new LocaleString("\u786e\u5b9a\u6dfb\u52a0"));
        }


        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            this.getView().updateControlMetadata("save_btn1", ctrl);
        } else if (StringUtils.equals(ATTACH_TAB, tabId)) {
            this.getView().updateControlMetadata("save_btn2", ctrl);
        }
    }


    /**
     * Sorts newest invoice_date first when sort_drop is invoice_date, otherwise newest createtime
     * first, the same field that getqFilter uses for the date range.
     */
    private String getOrderBys() {
        if (!ObjectUtils.isEmpty(this.getModel().getValue(SORT_DROP)) && StringUtils.equals("invoice_date", (String) this.getModel().getValue(SORT_DROP))) {
            return "invoice_date desc";
        }
        return "createtime desc";
    }

    /**
     * Attachments are always sorted newest create_time first.
     */
    private String getOrderBys1() {
        return "create_time desc";
    }


    /**
     * Restricts attachments to the current user and to the rim_user custom parameter. The rim_user
     * condition is added even when its value is zero.
     */
    public QFilter getqFilter1(MobileSearch mobileSearch) {
        QFilter qFilters = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        qFilters = qFilters.and(new QFilter("rim_user", "=", rim_user));

        // Takes the same date codes as getqFilter, but always on create_time; any other code adds
        // no date condition.
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE_DROP2))) {
            String invoiceDate = (String) this.getModel().getValue(INVOICE_DATE_DROP2);
            if (StringUtils.equals("1", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getDayStart(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getDayEnd(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("2", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDayOfWeek());
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDayOfWeek());
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("3", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfMonth(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("4", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("5", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfHalfYear(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("6", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfOneYear(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            }
        }

        return qFilters;
    }

    /**
     * Pull-to-refresh reloads only the list of the tab now shown, then recomputes the selection
     * and unchecks that tab's select-all box.
     */
    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {

        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            fillEntryEntity();
            calculateTotalAmount();
        } else if (StringUtils.equals(ATTACH_TAB, tabId)) {
            fillAttachEntryEntity();
            calculateTotalAmount();
        }
    }


    /**
     * Colours only save_btn1, whichever tab is chosen: one background when the edit_btn1 flag
     * exists for the user and the new tab key, another otherwise.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabId = tabSelectEvent.getTabKey();
        Map<String, Object> ctrl = new HashMap<>();
        String cacheBaseKey = RequestContext.get().getUserId() + tabId;
        String cacheValue = this.getPageCache().get(cacheBaseKey + "edit_btn1");
        if (StringUtils.isNotBlank(cacheValue)) {
            ctrl.put("bc", "#ff5257");
            this.getView().updateControlMetadata("save_btn1", ctrl);

        } else {
            ctrl.put("bc", "#276ff5");
            this.getView().updateControlMetadata("save_btn1", ctrl);
        }
    }


}

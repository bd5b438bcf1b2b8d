/*
 * Drives a form where users pre-select input VAT invoices for deduction in a tax period. It loads
 * invoices into one grid per deduction type and lets the user select rows by hand or by project
 * rule, then submits or cancels the pre-selection through ReadyDeductSelectSerive. Selection
 * totals are recomputed after each change and stored in the page cache; a short client callback
 * then redraws a pie chart and two bar charts from those values plus deducted totals and output
 * tax data. Excel upload and scanner input feed a recognition service, and progress is passed
 * through cached RecognitionProgress JSON that onProgress and the dialog custom event poll. Every
 * grid field name is a base name followed by the grid's awsType code, so each row read and write
 * appends that suffix.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

/**
 * 预勾选Plugin
 */
public class ReadyDudectSelectPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, ProgresssListener,
        HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(ReadyDudectSelectPlugin.class);

    private static final String ENTRYENTITY_2 = "entryentity2";
    private static final String SELECT_CACHE_KEY = "select_row_";
    /**
     * Prefix joined with a grid's entity name to form the key of the tab page that holds that
     * grid; clearListData and queryInvoice show, hide and activate tabs through keys built this
     * way.
     */
    private static final String TAB_KEY = "tab_";
    private static final String TABAP = "tabap";
    /**
     * Folder and file name handed to ExcelHelper.downloadTemplate when the download toolbar item
     * is clicked.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "预勾选模板.xlsx";
    /**
     * Model field holding the chosen project id; propertyChanged reacts to it by running
     * selectAllRows with the new value.
     */
    private static final String PROJECT_GROUP = "project_group";
    /**
     * Entry grid listing the projects, one row per id with typeid and typename; a row click there
     * applies that project's selection rule.
     */
    private static final String PROJECT_ENTRY = "project_entity";

    /**
     * Project ids read by isSelectObject: 1 tests account_time, 2 tests expense_time, 3 tests
     * original_time against the tax period's month end, and 4 accepts every row.
     */
    protected static final String PROJECT_1 = "1";
    protected static final String PROJECT_2 = "2";
    protected static final String PROJECT_3 = "3";
    protected static final String PROJECT_4 = "4";
    /**
     * Default project list passed to initView by afterCreateNewData; initView takes the array as a
     * parameter, so a subclass can load a different set.
     */
    protected static final String[] PROJECT_IDS = {PROJECT_1, PROJECT_2, PROJECT_3, PROJECT_4};


    /**
     * Prefix of the per-type deduction purpose field; propertyChanged matches it with startsWith
     * and strips it to recover the awsType suffix of the changed grid.
     */
    private static final String DEDUCTION_PURPOSE_FIELD = "deduction_purpose";
    private static final String EFFECTIVE_TAX_AMOUNT_FIELD = "effective_tax_amount";
    /**
     * Page-cache keys for the chart figures. The deducted pair is written by getDeductedInvoiceSum
     * and zeroed by clearListData; the four ready keys are written by asyncRefreshSumData.
     * refreshSumData parses them, so they must hold values before its callback runs.
     */
    private static final String CACHE_DEDUCTED_TAX_AMOUNT = "deducted_tax_amount";
    private static final String CACHE_DEDUCTED_COUNT = "deducted_count";
    /**
     * Key prefix for cached output tax data; the org id is appended, so each org keeps its own
     * entry, written by getCurrentOutputTaxAmount or by the close callback of the output tax entry
     * form.
     */
    private static final String CACHE_OUTPUT_TAX_AMOUNT = "output_tax_amount";
    private static final String CACHE_READY_DEDUCT_TOTAL_COUNT = "ready_deduct_total_count";
    private static final String CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT = "ready_deduct_total_tax_amount";
    private static final String CACHE_READY_UNDEDUCT_TOTAL_COUNT = "ready_undeduct_total_count";
    private static final String CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT = "ready_undeduct_total_tax_amount";
    /**
     * Holds the select list built by getMainFields so the metadata scan of all grids runs once per
     * page.
     */
    private static final String CACHE_CURRENT_MAIN_FIELDS = "current_main_Fields";
    /**
     * Holds the ISV id looked up by getIsvId, so the service lookup is skipped once a non-blank id
     * is known.
     */
    private static final String CACHE_ISV_ID = "isv_id";
    /**
     * Custom control used by ScannerService for initialising and starting scans; its events arrive
     * through customEvent.
     */
    private static final String SCANNER_CONTROL = "scanner_control";

    /**
     * 各发票页签公共查询字段
     */
    protected static String mainFields = "serial_no,is_revise,invoice_type.id as invoice_type,invoice_info,"
            + "invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,"
            + "total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,"
            + "buyer_tax_no,authenticate_flag,tax_period,deduction_purpose,not_deductible_type,"
            + "effective_tax_amount,manage_status,check_status,expense_status,original_state,tenant_no,deduction_flag,"
            + "org,tax_org,account_date,account_time,original_time,expense_time,transport_deduction";


    /**
     * Wires listeners before the form runs: upload on the left toolbar, item clicks on both
     * toolbars, row and hyperlink clicks on every invoice grid listed in DeductEntityEnum, row
     * clicks on the project grid, and clicks on both bar charts, which open the output tax entry
     * form through click.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
        addItemClickListeners("toolbarap", "toolbarap1");
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            EntryGrid entryGrid = getView().getControl(entityEnum.getName());
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
        }
        EntryGrid entryGrid = getView().getControl(PROJECT_ENTRY);
        entryGrid.addRowClickListener(this);
        // 添加图点击事件
        BarChart barchart1 = (BarChart) this.getControl("barchartap1");
        BarChart barchart2 = (BarChart) this.getControl("barchartap2");
        barchart1.addClickListener(this);
        barchart2.addClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * On a new page, builds the view for all four projects and hides toolbar item baritemap2.
     * Deducted sums and charts normally load through the client callback that queryInvoice
     * schedules; when unit_test_flag is 1 they are loaded here straight away instead.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initView(PROJECT_IDS);
        ViewUtil.hideToolbar(this, "baritemap2");
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        if ("1".equals(unittestFlag)) {
            // 已抵扣金额
            getDeductedInvoiceSum();
            refreshSumData();// 饼图
        }
    }

    /**
     * Order matters: org and taxorg must be in the model before setTaxPeriod and
     * getCurrentOutputTaxAmount read them, and tax_period must be set before queryInvoice, which
     * derives the query's month end from it.
     */
    protected void initView(String[] projectArray) {
        // 查询条件展开收起
        AdvContainer advconap = getControl("advconap");
        advconap.setCollapse(true);

        // 扫描仪初始化
        CustomControl scannerControl = getControl(SCANNER_CONTROL);
        // Registers the scanner control against this page id so scanner events come back to this
        // form's customEvent.
        ScannerService.init(scannerControl, getView().getPageId());

        // 默认组织取当前登录组织
        Long orgId = RequestContext.get().getOrgId();
        Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
        // Only a positive tax org id is written; otherwise taxorg is left as it was and later
        // lookups rely on org.
        if (taxOrgId > 0) {
            getModel().setValue("taxorg", taxOrgId);
        }
        getModel().setValue("org", orgId);
        // 设置税款所属期
        setTaxPeriod();
        //页面加载项目
        for (String typeid : projectArray) {
            int row = getModel().createNewEntryRow(PROJECT_ENTRY);
            getModel().setValue("typeid", typeid, row);
            getModel().setValue("typename", getProjectName(typeid), row);
        }
        // 初始化输出计算
        getCurrentOutputTaxAmount();

        // 查询发票列表
        queryInvoice();
    }

    /**
     * 所属期查询条件设置
     * 默认取当前月第一天，已有税款所属期时取该所属期
     */
    private void setTaxPeriod() {
        // Resolves the tax number through getTaxNo, which tries org first and then tax org, and
        // uses it for the stored period and the editable switch below.
        Date taxPeriod;
        String taxNo = getTaxNo();
        // 获取当前税号的抵扣类型
        String dkType = DeductionConstant.getDkType(taxNo);
        String skssq = DeductionConstant.getSkssq(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService != null) {
            deductService.getTaxPeriod(taxNo);
        }
        // The default period is the first day of the current month; a non-empty stored period in
        // yyyyMM form replaces it and parses to the first day of that month.
        taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        // Whether the user may edit tax_period follows DeductionConstant.updateSkssq for this tax
        // number.
        if (DeductionConstant.updateSkssq(taxNo)) {
            getView().setEnable(Boolean.TRUE, new String[]{"tax_period"});
        } else {
            getView().setEnable(Boolean.FALSE, new String[]{"tax_period"});
        }
        getModel().setValue("tax_period", taxPeriod);
    }

    /**
     * Dispatches toolbar items by key. submit, scanner_submit, download and cancel each call
     * PermissionUtils.checkPermission with their own permission item before acting; query runs
     * without a check.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        // 查询发票
        if ("query".equals(itemKey)) {
            queryInvoice();
        }
        // 提交发票
        if ("submit".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_LIST_SUBMIT, "submit");
            submitReadyDeductSelect();
        }
        if ("scanner_submit".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SCANNER_SUBMIT, "scanner_submit");
            scannerSubmitReadyDeductSelect();
        }
        // 下载预勾选模板
        if ("download".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_EXCEL_TEMP_DOWN, "download");
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
        }
        // 撤销预勾选
        if ("cancel".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_CANCEL_PRE_CHECK, "cancel");
            cancelReadyDeductSelect();
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
    }

    /**
     * Runs after files are uploaded and needs at least one of org and tax org. The permission
     * check comes first, then the org check, so a user without rights is stopped before anything
     * is cached.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_EXCEL_SUBMIT, "excel_submit");
        Long orgId = getCurrentOrgId();
        Long taxOrgId = getTaxOrgId();
        if (null == orgId && null == taxOrgId) {
            getView().showTipNotification("核算组织和税务组织不能同时为空");
            return;
        }
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            // URLs are joined with commas and cached as taskUrls so both progress pollers can find
            // each file's result key later.
            StringJoiner taskUrls = new StringJoiner(",");
            int size = urls.length;
            for (int i = 0; i < size; i++) {
                String url = urls[i].toString();
                taskUrls.add(url);
            }
            // The Excel submit button stays disabled until recognition finishes; the dialog custom
            // event re-enables it once progress reaches 100.
            getView().setEnable(Boolean.FALSE, new String[]{"excel_submit"});
            getPageCache().put("taskUrls", taskUrls.toString());
            // startprogress is set before recognition because onProgress and the dialog event
            // report not-started while that flag is blank.
            progressBarVisible(Boolean.TRUE, new String[]{"进行中..."});
            getPageCache().put("startprogress", "true"); //启动进度条

            // Recognition runs synchronously in this request; queryInvoice then reloads the grids
            // so imported pre-selections show up.
            uploadDudectSelect(urls);
            queryInvoice();
        }
    }

    /**
     * 上传Excel，识别
     * @param urls
     * @return
     */
    private JSONObject uploadDudectSelect(Object[] urls) {

        // Recognises each uploaded workbook in turn and returns the last result. Progress is
        // serialised into the page cache for the pollers; after file i of n the percent is i
        // divided by n rounded half-up to two places, times 100, so 2 of 3 gives 0.67 and then 67.
        Long orgId = getCurrentOrgId();
        Date taxPeriod = (Date) getModel().getValue("tax_period");
        Long taxOrgId = getTaxOrgId();

        RecognitionProgress recognitionProgress = new RecognitionProgress();
        recognitionProgress.setUrls(urls);
        recognitionProgress.setProgress(1);
        recognitionProgress.setUnHandleSize(urls.length);
        int size = urls.length;
        JSONObject result = new JSONObject();
        // One service instance handles every file of this upload.
        ReadyDeductSelectSerive selectService = new ReadyDeductSelectSerive();
        for (int i = 0; i < size; i++) {
            String url = urls[i].toString();
            String fileName = "";
            // The file name is the text after the last slash; a URL with no slash yields the whole
            // URL.
            fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            recognitionProgress.setHandleUrl(url);
            getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
            result = selectService.recognitionExcel(url, fileName, orgId, taxOrgId, taxPeriod);
            // An empty result means the workbook was not the system template: an error is shown,
            // progress jumps to 100 so the pollers close the dialog, and any remaining files are
            // not processed.
            if (CollectionUtils.isEmpty(result)) {
                getView().showErrorNotification("请使用系统下载的导入模板");
                recognitionProgress.setProgress(100);
                getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
                return result;
            }
            // A non-empty downloadPath is cached under the source URL; onProgress and the dialog
            // event open it and then delete the key so it opens once.
            String downloadPath = (String) result.get("downloadPath");
            if (!StringUtils.isEmpty(downloadPath)) {
                getPageCache().put("exportResult_" + url, downloadPath);
            }
            //当前 文件处理完 更新进度
            BigDecimal done = new BigDecimal((i + 1));
            BigDecimal total = new BigDecimal(size);
            int progress = done.divide(total, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"))
                    .intValue();
            recognitionProgress.setProgress(progress);
        }
        // 全部文件处理完
        recognitionProgress.setProgress(100);
        getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
        getView().setEnable(Boolean.TRUE, new String[]{"excel_submit"});

        return result;
    }

    /**
     * 进度条
     */
    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        // Shows or hides the progress dialog through DialogService on the progressbar_rscontrol
        // control; a null description array falls back to the default in-progress text.
        CustomControl customcontrol = this.getControl("progressbar_rscontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 1000);
            } else {
                service.show("1", new String[]{"进行中..."}, 1000);
            }
        } else {
            service.hide();
        }
    }

    /**
     * Polled by the progress bar. Until startprogress is set it reports 0 and a not-started text.
     * Otherwise it parses the cached RecognitionProgress; a parse failure shows an error and
     * leaves progress at 0 with the default text.
     */
    @Override
    public void onProgress(final ProgressEvent evt) {
        String startProgress = (String) this.getPageCache().get("startprogress");
        if (kd.bos.util.StringUtils.isBlank(startProgress)) {
            evt.setProgress(0);
            evt.setText("未开始");
            return;
        }
        int progress = 0;
        StringBuilder text = new StringBuilder("进行中...");

        String cacheProgress = (String) this.getPageCache().get("progress");
        RecognitionProgress recognitionProgress = null;
        if (kd.bos.util.StringUtils.isNotEmpty(cacheProgress)) {
            logger.info("进度结果：" + cacheProgress);
            try {
                recognitionProgress = (RecognitionProgress) JSON.parseObject(cacheProgress, RecognitionProgress.class);
            } catch (Exception e) {
                this.getView().showErrorNotification(cacheProgress + "转换对象异常");
            }
        }
        if (recognitionProgress != null) {
            progress = recognitionProgress.getProgress();
            String handleUrl = recognitionProgress.getHandleUrl();
            int handleUrlIndex = recognitionProgress.getHandleUrlIndex();
            int handleUrlSize = recognitionProgress.getHandleUrlSize();
            // A size of 0 is shown as 1 so the counter text does not read index/0.
            handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
            int unHandleSize = recognitionProgress.getUnHandleSize();
            // With a file in hand, the text reads remaining count, file name and index/size, and
            // the dialog gets the same figures as two lines.
            if (kd.bos.util.StringUtils.isNotEmpty(handleUrl)) {
                String fileName = handleUrl.substring(handleUrl.lastIndexOf('/') + 1, handleUrl.length());
                text = new StringBuilder("待处理文件剩余");
                text.append(unHandleSize);
                text.append("个,");
                text.append(fileName);
                text.append("正在处理中(");
                text.append(handleUrlIndex);
                text.append('/');
                text.append(handleUrlSize);
                text.append(')');

                String[] descriptionArray = new String[]{
                        "待处理文件剩余" + unHandleSize + "个",
                        "正在处理中("
                                + handleUrlIndex + "/"
                                + handleUrlSize + ")"};
                progressBarVisible(Boolean.TRUE, descriptionArray);
            }
        }

        String taskUrls = (String) this.getPageCache().get("taskUrls");

        evt.setProgress(progress);
        evt.setText(text.toString());
        // Opens any result workbook cached for each task URL and deletes its key, so each result
        // opens once even though this runs on every poll.
        if (kd.bos.util.StringUtils.isNotEmpty(taskUrls)) {
            String[] urls = taskUrls.split(",");
            int size = urls.length;
            for (int i = 0; i < size; i++) {
                String url = urls[i];
                String resultFile = (String) this.getPageCache().get("exportResult_" + url);
                if (kd.bos.util.StringUtils.isNotEmpty(resultFile)) {
                    this.getView().openUrl(resultFile);
                    this.getView().getPageCache().remove("exportResult_" + url);
                }
            }
        }

    }

    /**
     * 校验发票状态是否需要撤销预选中
     */
    private void cancelReadyDeductSelect() {

        // Counts only selected rows that are currently pre-selected: deductible types with
        // authenticate flag 4, or transport-deductible types with transport_deduction 2. With none
        // it shows a tip and stops; otherwise it asks for confirmation, and a Yes returns through
        // confirmCallBack with id cancel.
        int count = 0;
        // 获取可勾选发票
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            // 1.抵扣类型页签
            String entryentity = entityEnum.getName();
            // 2.发票类型
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            // invoiceType decides whether the flag 4 rule or the transport flag 2 rule applies to
            // this grid's rows.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

            // 2.获取选中行
            EntryGrid entryGrid = getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length <= 0) {
                continue;
            }
            for (int selectRow : selectRows) {
                // 选中行的对象
                DynamicObject dynamicObject = getModel().getEntryRowEntity(entryentity, selectRow);
                // 操作类型
                String authenticateFlag = getAuthenticateFlag(awsType, dynamicObject);

                if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "4".equals(authenticateFlag)) { //可以抵扣发票
                    count++;
                } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) && "2".equals(authenticateFlag)) { // 运输发票
                    count++;
                }
            }
        }
        if (count == 0) {
            getView().showTipNotification("请选择[预勾选]状态的发票", 2000);
            return;
        }

        this.getView().showConfirm("确定撤销预勾选吗?", "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                new ConfirmCallBackListener("cancel"), null);
    }

    /**
     * Handles confirm dialogs by callback id: Yes on cancel runs cancelReadySelectOperate, Yes on
     * downJsScanner starts the scanner helper download through ScannerService; any other answer
     * does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("cancel".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                cancelReadySelectOperate();
            }
        } else if ("downJsScanner".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                ScannerService.downJsScanner(this);
            }
        }

    }


    /**
     * Only the two bar charts registered in registerListener lead anywhere; a click on either
     * opens the output tax entry form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("barchartap1".equals(key) || "barchartap2".equals(key)) {
            showAddForm();
        }
    }

    /**
     * Routes model changes. A taxorg or org change re-reads the tax period, reloads invoices and
     * refreshes output tax data; an org change first writes the org's mapped tax org into taxorg.
     * Per-row fields are matched by prefix because each grid's field names end in its awsType.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        if (PROJECT_GROUP.equals(fieldKey)) {
            String project = (String) this.getModel().getValue(PROJECT_GROUP);
            selectAllRows(project);
        } else if ("taxorg".equals(fieldKey)) {
            setTaxPeriod();
            queryInvoice();
            getCurrentOutputTaxAmount();
        } else if ("org".equals(fieldKey)) {
            Long orgId = this.getCurrentOrgId();
            if (orgId != null) {
                Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
                this.getModel().setValue("taxorg", taxOrgId);
            }
            setTaxPeriod();
            queryInvoice();
            getCurrentOutputTaxAmount();
        } else if (fieldKey.startsWith(DEDUCTION_PURPOSE_FIELD)) {
            // Stripping the prefix leaves the awsType, e.g. deduction_purpose4 gives 4, so the row
            // is looked up in entryentity4 and the reason field is not_deductible_type4.
            String awsType = fieldKey.replace(DEDUCTION_PURPOSE_FIELD, "");
            int row = getModel().getEntryCurrentRowIndex("entryentity" + awsType);
            Object value = getModel().getValue(fieldKey, row);
            // 抵扣时不抵扣原因不可填写
            if ("1".equals(value.toString())) {
                getModel().setValue("not_deductible_type" + awsType, "", row);
                this.getView().setEnable(Boolean.FALSE, row, new String[]{"not_deductible_type" + awsType});
            } else {
                this.getView().setEnable(Boolean.TRUE, row, new String[]{"not_deductible_type" + awsType});
            }
            // A purpose change moves the row between the deduct and not-deduct totals, and an
            // effective tax change alters the sums, so both rebuild the totals from the current
            // selection.
            getSelectRowsData();
        } else if (fieldKey.startsWith(EFFECTIVE_TAX_AMOUNT_FIELD)) {
            getSelectRowsData();
        }
    }

    /**
     * 清空列表数据
     */
    private void clearListData() {
        // Empties every invoice grid and hides all their tabs, then shows and activates only the
        // SPECIAL_ELECTRON tab so one page stays visible even when nothing is loaded.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            getModel().deleteEntryData(entityEnum.getName());
            this.getView().setVisible(Boolean.FALSE, new String[]{TAB_KEY + entityEnum.getName()});
        }
        Tab tab = getControl(TABAP);
        tab.activeTab(TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());
        this.getView().setVisible(Boolean.TRUE, new String[]{TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName()});
        // Counts, sums and the deducted cache are zeroed and a chart refresh is queued, so
        // refreshSumData finds numbers in the cache instead of missing keys.
        showSelectCount(0);
        getModel().setValue("sum_count", 0);
        getModel().setValue("sum_amount", BigDecimal.ZERO);
        this.getView().getPageCache().put(CACHE_DEDUCTED_COUNT, String.valueOf(0));
        this.getView().getPageCache().put(CACHE_DEDUCTED_TAX_AMOUNT, String.valueOf(0));
        asyncRefreshSumData(0, BigDecimal.ZERO, 0, BigDecimal.ZERO);
    }


    /**
     * rim_current_tax_add returns sale tax, surplus tax and sale amount; they replace the cached
     * output tax entry for the current org and the totals and charts are rebuilt. The scanner
     * result list returns closeRefreshFlag yes when the grids must be reloaded.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if ("rim_current_tax_add".equals(actionId) && !CollectionUtils.isEmpty(returnData)) {
            BigDecimal currentSaleTax = (BigDecimal) returnData.get("sale_tax_amount");
            BigDecimal leftTax = (BigDecimal) returnData.get("surplus_tax_amount");
            BigDecimal saleAmount = (BigDecimal) returnData.get("sale_amount");
            Long orgId = getCurrentOrgId();
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("sale_tax_amount", currentSaleTax);
            cacheObj.put("surplus_tax_amount", leftTax);
            cacheObj.put("sale_amount", saleAmount);
            this.getView().getPageCache().put(CACHE_OUTPUT_TAX_AMOUNT + orgId, SerializationUtils.toJsonString(cacheObj));
            // 点击确定刷新本月新增销项金额 和 预估本月应纳税额
            getSelectRowsData();
        } else if ("readySelect_resultCallback".equals(actionId) && !CollectionUtils.isEmpty(returnData)) {
            String closeRefreshFlag = (String) returnData.get("closeRefreshFlag");
            if ("yes".equals(closeRefreshFlag) ) {
                Date taxPeriod = (Date) getModel().getValue("tax_period");
                queryInvoice();
            }
        }
    }

    /**
     * An empty row array clears the selection in every invoice grid; the count label is reset to
     * 0, while totals and charts are left for the caller to rebuild.
     */
    private void clearAllSelection() {
        int[] initRows = new int[0];
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            entryGrid.selectRows(initRows, 0);
        }
        showSelectCount(0);
    }

    /**
     * Applies a project rule: clears every selection, then selects each row that isSelectObject
     * accepts and sums the selected rows into its grid's summary line. Chart totals count each
     * selected row by purpose, plus unselected rows that are already pre-selected. Example: a
     * selected purpose-1 row with effective tax 30 and an unselected pre-selected purpose-2 row
     * with 10 give deduct 1/30 and not-deduct 1/10.
     */
    private void selectAllRows(String project) {
        //全不选
        clearAllSelection();

        int gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;
        int bgxdkTotalCount = 0;
        int selectCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentityName = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentityName);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            //1.获取可以抵扣发票
            //2.是否可勾选判断
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryentityName);
            //有效税额(有效抵扣)
            BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
            // 发票金额(不含税)
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            // 合计税额
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            // 金额
            BigDecimal totalAmount = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(entryEntity)) {
                List<Integer> rowList = new ArrayList<>();
                for (DynamicObject dynamicObject : entryEntity) {
                    // Unselected rows add to the chart totals only when already pre-selected (flag
                    // 4 on deductible types, 2 on transport types); their amounts stay out of the
                    // grid summary.
                    if (!isSelectObject(dynamicObject, project, awsType)) {
                        String authenticateFlag = getAuthenticateFlag(awsType, dynamicObject);
                        String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                        if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "4".equals(authenticateFlag)) { //可抵扣发票
                            if ("1".equals(deduction_purpose)) {
                                gxdkTotalCount += 1;
                                if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                    gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                }
                            } else {
                                bgxdkTotalCount += 1;
                                if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                    bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                }
                            }
                        }
                        // Transport rows have no purpose split here: a transport_deduction of 2
                        // counts as deduct whatever the purpose says.
                        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) && "2".equals(authenticateFlag)) { // 运输发票
                            // 运输发票可勾选，无认证类型概念
                            gxdkTotalCount += 1;
                            if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            }
                        }
                    } else {
                        // seq is 1-based, so seq minus 1 is the grid row index that selectRows
                        // expects.
                        rowList.add(dynamicObject.getInt("seq") - 1);
                        // 勾选
                        String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                        if ("1".equals(deduction_purpose)) {
                            gxdkTotalCount += 1;
                            if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            }
                        } else {
                            bgxdkTotalCount += 1;
                            if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            }
                        }
                        // 【选择发票数量 和 列表金额合计】 按照【已勾选】的数量和金额
                        selectCount++;
                        // invoice_amount is not summed for types 9, 16 and 20, and total_amount is
                        // summed only for 10, 9, 16 and 20, matching the columns
                        // setListSummaryData fills.
                        if (!"9".equals(awsType) && !"16".equals(awsType) && !"20".equals(awsType) && dynamicObject.get("invoice_amount" + awsType) != null) {
                            invoiceAmount = invoiceAmount.add(dynamicObject.getBigDecimal("invoice_amount" + awsType));
                        }
                        if (dynamicObject.get("total_tax_amount" + awsType) != null) {
                            totalTaxAmount = totalTaxAmount.add(dynamicObject.getBigDecimal("total_tax_amount" + awsType));
                        }
                        if ("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) || "20".equals(awsType)) {
                            if (dynamicObject.get("total_amount" + awsType) != null) {
                                totalAmount = totalAmount.add(dynamicObject.getBigDecimal("total_amount" + awsType));
                            }
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(rowList)) {
                    // 选择汇总行
                    EntryGrid entryGrid = this.getView().getControl(entryentityName);
                    int[] rows = rowList.stream().mapToInt(Integer::intValue).toArray();
                    // The first matching row becomes the focused row of the grid.
                    entryGrid.selectRows(rows, rows[0]);
                }
            }
            // Runs for every grid, so grids with no matching rows get a zero summary line instead
            // of keeping old figures.
            setListSummaryData(entryentityName, awsType, effectiveTaxAmount, invoiceAmount, totalTaxAmount, totalAmount);
        }

        // 选择发票数量 和 列表金额
        showSelectCount(selectCount);
        // 刷新抵扣数据
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount);
    }

    /**
     * 应勾选的条件是否满足
     *
     * @param object
     * @param project
     * @param awsType
     * @return
     */
    protected Boolean isSelectObject(DynamicObject object, String project, String awsType) {
        // Project 4 accepts every row. Projects 1, 2 and 3 accept a row whose account, expense or
        // original time falls before the last date of the tax period's month; a null date, or a
        // project id outside 1 to 4 such as the 0 set by queryInvoice, yields false.
        if (PROJECT_4.equals(project)) {
            // 可抵扣任意情况都满足勾选
            return true;
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
        Date date = null;
        if (PROJECT_1.equals(project)) { // 已入账
            date = object.getDate("account_time" + awsType);
        } else if (PROJECT_2.equals(project)) { //已提报
            date = object.getDate("expense_time" + awsType);
        } else if (PROJECT_3.equals(project)) { //已签收
            date = object.getDate("original_time" + awsType);
        }
        // before is strict, so a date equal to the value getLastDateOfMonth returns is not
        // accepted.
        if (date != null && date.before(endDate)) {
            return true;
        }
        return false;
    }


    /**
     * 发票列表点击事件
     * 点击页签全选 单选（按住ctrl 多选） 取消选中 相加统计 存缓存 刷新头部
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 1.当前页签
        Control control = (Control) evt.getSource();
        // A click on an invoice grid only rebuilds totals from the current selection; a click on
        // the project grid applies that row's project through selectAllRows; clicks from any other
        // source are ignored.
        String key = control.getKey();
        // 项目按钮组全选
        if (!PROJECT_ENTRY.equals(key)) {
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                if (entityEnum.getName().equals(key)) {
                    getSelectRowsData();
                    return;
                }
            }
            return;
        }
        Integer selectRow = evt.getRow();
        String projectType = (String) getModel().getValue("typeid", selectRow.intValue());
        selectAllRows(projectType);
    }

    /**
     * 查询发票列表
     */
    protected void queryInvoice() {
        // Reloads everything: clears grids and totals, queries invoices up to the tax period's
        // month end grouped by awsType, fills each grid row by row from the query maps, and counts
        // pre-selected rows while loading.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
        clearListData();
        Long orgId = getCurrentOrgId();
        Long taxOrgId = getTaxOrgId();
        if (orgId == null && taxOrgId == null) {
            getView().showTipNotification("核算组织和税务组织不能同时为空", 2000);
            return;
        }
        //税号
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // Resets the project choice to 0, which is none of the project ids, so isSelectObject
        // accepts no row for it.
        getModel().setValue("project_group", "0");

        //可抵扣
        //总记录
        int totalCount = 0;
        //合计金额
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        //已勾选记录
        int gxdkTotalCount = 0;
        // 获取可以抵扣发票总金额
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;
        //不勾选记录
        int bgxdkTotalCount = 0;
        // 获取不可以抵扣发票总金额
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;

        // 查询发票
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // The result maps each awsType to a list of field maps, selected with the column list from
        // getMainFields.
        Map<String, List<Map<String, Object>>> typeInvoiceMap = selectSerive.queryInvoice(endDate, orgId, taxNo, taxOrgId, getMainFields());
        String isvId = getIsvId();


        Set<String> existEntrys = new HashSet<>();
        // beginInit and endInit bracket the bulk row creation, and updateView afterwards sends the
        // filled model to the client.
        this.getModel().beginInit();
        if (!CollectionUtils.isEmpty(typeInvoiceMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : typeInvoiceMap.entrySet()) {
                String awsType = entry.getKey();
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                List<Map<String, Object>> list = entry.getValue();
                totalCount += list.size();
                // Each awsType maps to one grid through DeductEntityEnum; existEntrys records
                // which grids received rows for the tab pass below.
                String entryentity = DeductEntityEnum.getDeductEntityEnum(awsType).getName();
                EntryGrid entryGrid = getControl(entryentity);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                existEntrys.add(entryentity);
                for (Map<String, Object> map : list) {
                    int row = getModel().createNewEntryRow(entryentity);
                    for (FieldEdit fieldEdit : fieldEdits) {
                        String fieldKey = fieldEdit.getFieldKey();
                        // Reads the value under the grid field key without its awsType suffix, and
                        // also without the ISV prefix; getFieldKeys builds both names.
                        Object value = CommonUtils.getJsonValue(map, Object.class, getFieldKeys(fieldKey, awsType, isvId));
                        getModel().setValue(fieldKey, value, row);
                        // On load only purpose 2 unlocks the reason field, while any other value,
                        // blank included, locks it.
                        if (fieldKey.contains(DEDUCTION_PURPOSE_FIELD)) {
                            // 不抵扣时才可填写不抵扣原因
                            if ("2".equals(value.toString())) {
                                this.getView().setEnable(Boolean.TRUE, row, new String[]{"not_deductible_type" + awsType});
                            } else {
                                this.getView().setEnable(Boolean.FALSE, row, new String[]{"not_deductible_type" + awsType});
                            }
                        }
                    }
                    // effective_tax_amount is written straight from the map so the raw query value
                    // is in the row before the counting below.
                    Object effective_tax_amount = map.get("effective_tax_amount");
                    getModel().setValue("effective_tax_amount" + awsType, effective_tax_amount, row);

                    Object total_tax_amount = map.get("total_tax_amount");
                    Object deduction_purpose = map.get("deduction_purpose");
                    // 可抵扣的发票才做计算
                    Object authenticateFlag = map.get("authenticate_flag");
                    // Pre-selected deductible rows (flag 4) split by purpose: 1 counts as deduct,
                    // anything else, blank included, as not-deduct, even though a blank purpose is
                    // shown as 1 further down.
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "4".equals(authenticateFlag)) {
                        if ("1".equals(deduction_purpose)) {
                            gxdkTotalCount++;
                            if (effective_tax_amount != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(new BigDecimal(effective_tax_amount + ""));
                            }
                        } else {
                            bgxdkTotalCount++;
                            if (effective_tax_amount != null) {
                                bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(new BigDecimal(effective_tax_amount + ""));
                            }
                        }
                    }
                    // Transport-deductible types are judged by transport_deduction instead; a
                    // value of 2 counts as deduct whatever the purpose.
                    if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        authenticateFlag = map.get("transport_deduction");
                        // 可勾选的发票才做计算 - 运输发票
                        if ("2".equals(authenticateFlag)) {
                            gxdkTotalCount++;
                            if (effective_tax_amount != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(new BigDecimal(effective_tax_amount + ""));
                            }
                        }
                    }
                    // A missing or zero effective tax is replaced in the row by the invoice's
                    // total tax after counting, so the totals keep the original value. Example:
                    // effective 0 and total 13 shows 13 in the row but adds 0 to the deduct total.
                    if (effective_tax_amount == null || new BigDecimal(effective_tax_amount + "").compareTo(BigDecimal.ZERO) == 0) {
                        getModel().setValue("effective_tax_amount" + awsType, map.get("total_tax_amount"), row);
                    }
                    // sum_amount adds each invoice's total tax, whether or not it is pre-selected.
                    if (total_tax_amount != null) {
                        totalTaxAmount = totalTaxAmount.add(new BigDecimal(total_tax_amount + ""));
                    }
                    // 抵扣状态 空值处理，默认为可抵扣
                    if (StringUtils.isBlank(map.get("deduction_purpose"))) {
                        getModel().setValue("deduction_purpose" + awsType, "1", row);
                    }
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView();

        //设置tab显示（只显示有数据的tab）
        String firstEntity = null;
        // Shows only tabs that received rows and activates the first in enum order; with no rows
        // at all the SPECIAL_ELECTRON tab is shown alone.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            if (existEntrys.contains(entityEnum.getName())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{TAB_KEY + entityEnum.getName()});
                if (StringUtils.isEmpty(firstEntity)) {
                    firstEntity = entityEnum.getName();
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{TAB_KEY + entityEnum.getName()});
            }
        }
        Tab tab = getControl(TABAP);
        if (StringUtils.isNotEmpty(firstEntity)) {
            tab.activeTab(TAB_KEY + firstEntity);
        }
        if (CollectionUtils.isEmpty(existEntrys)) {
            tab.activeTab(TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());
            this.getView().setVisible(Boolean.TRUE, new String[]{TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName()});
        }

        // sum_count is the number of loaded invoices; refreshSumData subtracts both pre-selected
        // counts from it to get the remaining slice of the pie.
        getModel().setValue("sum_count", totalCount);
        getModel().setValue("sum_amount", totalTaxAmount);
        // sumFlag false skips the refreshSumData callback because the getDeductedAndRefresh
        // callback queued next reloads deducted totals first and then redraws.
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount, false);
        this.getView().addClientCallBack("getDeductedAndRefresh", 10);
    }

    /**
     * 查询字段适配开发商
     * @param fieldKey
     * @return
     */
    private String[] getFieldKeys(String fieldKey, String awsType, String isvId) {
        // Builds lookup names for a grid field: the key with every occurrence of awsType removed,
        // plus, when an ISV id exists, the same with isvId_ removed. Example with awsType 4 and
        // isvId abc: abc_remark4 gives abc_remark and remark; the set merges the two when there is
        // no prefix.
        Set<String> fieldKeys = Sets.newHashSet();
        fieldKeys.add(fieldKey.replace(awsType, ""));
        if (StringUtils.isNotEmpty(isvId)) {
            fieldKeys.add(fieldKey.replace(awsType, "").replace(isvId + '_', ""));
        }
        return fieldKeys.toArray(new String[fieldKeys.size()]);
    }

    /**
     * 获取开发商标识
     * @return
     */
    private String getIsvId() {
        // Asks ISVServiceHelper only when the cache is empty and caches a non-blank id; with no id
        // the lookup repeats on each call and null is returned.
        String isvId = (String) this.getView().getPageCache().get(CACHE_ISV_ID);
        if (StringUtils.isEmpty(isvId)) {
            ISVInfo isv = ISVServiceHelper.getISVInfo();
            if (isv != null && StringUtils.isNotBlank(isv.getId())) {
                isvId = isv.getId();
                this.getView().getPageCache().put(CACHE_ISV_ID, isvId);
            }
            logger.info("开发商标识:{}", isvId);
        }
        return isvId;
    }

    /**
     * 获取所有的主字段
     * @return
     */
    private String getMainFields() {
        // Builds and caches the column list for the invoice query: the base mainFields list, extra
        // fields from InvoiceSelectService, and each grid field whose stripped key is a property
        // of rim_invoice. A field is appended only if the text built so far does not already
        // contain it.
        String allMainFields = (String) this.getView().getPageCache().get(CACHE_CURRENT_MAIN_FIELDS);
        if (StringUtils.isEmpty(allMainFields)) {
            // 获取发票字段，防止选择错误
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            // Property names of rim_invoice act as the filter, so grid fields with no matching
            // invoice property are not queried.
            Set<String> alllowMainFields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            StringBuilder currMainFields = new StringBuilder(mainFields);
            // 新增字段
            InvoiceSelectService invoiceSelectService = EkServiceFactory.getInvoiceSelectService();
            List<String> newAddFileds = invoiceSelectService.getPreSelectedNewFileds();
            if (!CollectionUtils.isEmpty(newAddFileds)) {
                for (String newAddFiled : newAddFileds) {
                    if (StringUtils.isNotEmpty(newAddFiled) && !currMainFields.toString().contains(newAddFiled)) {
                        currMainFields.append(',').append(newAddFiled);
                    }
                }
            }
            String isvId = getIsvId();
            // 获取页签配置字段
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                String entryentity = entityEnum.getName();
                String awsType = DeductEntityEnum.getCodeByName(entryentity);
                EntryGrid entryGrid = getControl(entryentity);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                for (FieldEdit fieldEdit : fieldEdits) {
                    String fieldKey = fieldEdit.getFieldKey();
                    if (StringUtils.isNotEmpty(fieldKey)) {
                        fieldKey = fieldKey.replace(awsType, "");
                        // The ISV prefix is stripped only when the key is not itself an invoice
                        // property, so a property name that begins with the prefix is kept whole.
                        if (StringUtils.isNotBlank(isvId) && !alllowMainFields.contains(fieldKey)) {
                            fieldKey = fieldKey.replace(isvId + '_', "");
                        }
                        if (StringUtils.isNotEmpty(fieldKey) && !currMainFields.toString().contains(fieldKey) && alllowMainFields.contains(fieldKey)) {
                            currMainFields.append(',').append(fieldKey);
                        }
                    }
                }
            }
            allMainFields = currMainFields.toString();
            this.getView().getPageCache().put(CACHE_CURRENT_MAIN_FIELDS, allMainFields);
        }

        return allMainFields;
    }

    /**
     * 获取发票模型
     *
     * @param awsType
     * @return
     */
    @Deprecated
    protected Map<String, String> getInvoiceModel(String awsType) {
        // Maps awsType to its invoice type and returns the field model that
        // ReadyDeductInvoiceModel holds for it.
        return ReadyDeductInvoiceModel.getInvoiceModel(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
    }

    /**
     * getDeductedAndRefresh, queued by queryInvoice, reloads deducted totals before redrawing;
     * refreshSumData, queued by asyncRefreshSumData, redraws from the cache alone.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("getDeductedAndRefresh".equals(name)) {
            // 已抵扣金额
            getDeductedInvoiceSum();
            refreshSumData();// 饼图
        } else if ("refreshSumData".equals(name)) {
            refreshSumData();
        }
    }

    /**
     * 获取页签选中行数据
     */
    private void getSelectRowsData() {
        // Two passes. The first sums each grid's selected rows into its summary line, counts them
        // by purpose and records their indexes per awsType. The second adds unselected rows that
        // are already pre-selected, by the same flag rules as selectAllRows, then caches the
        // totals and queues a redraw.
        Integer gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;
        Integer bgxdkTotalCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;
        //页 列表选中记录
        Map<String, List<Integer>> selectMap = new HashMap<>();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            // 1.抵扣类型页签
            String entryentity = entityEnum.getName();
            // 2.发票类型
            String awsType = DeductEntityEnum.getCodeByName(entryentity);

            EntryGrid entryGrid = getControl(entryentity);
            // 汇总金额
            BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
            // 发票金额(不含税)
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            // 合计税额
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            // 金额
            BigDecimal totalAmount = BigDecimal.ZERO;
            // 2.获取选中行
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                // Ints.asList gives a List view of the selected indexes for the contains test in
                // the second pass.
                selectMap.put(awsType, Ints.asList(selectRows));
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = getModel().getEntryRowEntity(entryentity, selectRow);
                    // 抵扣状态
                    String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                    // Selected rows count by purpose alone; their pre-selection flag is not
                    // checked here.
                    if ("1".equals(deduction_purpose)) {
                        gxdkTotalCount += 1;
                        if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                            gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                        }
                    } else {
                        bgxdkTotalCount += 1;
                        if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                            bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                        }
                    }
                    // 发票金额
                    if (!"9".equals(awsType) && !"16".equals(awsType) && !"20".equals(awsType) && dynamicObject.get("invoice_amount" + awsType) != null) {
                        invoiceAmount = invoiceAmount.add(dynamicObject.getBigDecimal("invoice_amount" + awsType));
                    }
                    // 税额合计
                    if (dynamicObject.get("total_tax_amount" + awsType) != null) {
                        totalTaxAmount = totalTaxAmount.add(dynamicObject.getBigDecimal("total_tax_amount" + awsType));
                    }
                    if ("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) || "20".equals(awsType)) {
                        // 金额
                        if (dynamicObject.get("total_amount" + awsType) != null) {
                            totalAmount = totalAmount.add(dynamicObject.getBigDecimal("total_amount" + awsType));
                        }
                    }
                }
            }
            // Runs for every grid, so a grid with nothing selected gets a zero summary line.
            setListSummaryData(entryentity, awsType, effectiveTaxAmount, invoiceAmount, totalTaxAmount, totalAmount);
        }
        // 已勾选张数
        showSelectCount(gxdkTotalCount + bgxdkTotalCount);
        // 统计未选中的可勾选发票
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            // 1.抵扣类型页签
            String entryentityName = entityEnum.getName();
            // 2.发票类型
            String awsType = DeductEntityEnum.getCodeByName(entryentityName);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            //1.获取可以抵扣发票
            //2.是否可勾选判断
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryentityName);
            if (!CollectionUtils.isEmpty(entryEntity)) {
                // A grid with no selection gets an empty list, so every eligible row in it is
                // counted in this pass.
                List<Integer> selectedRows = selectMap.getOrDefault(awsType, Collections.EMPTY_LIST);
                for (DynamicObject dynamicObject : entryEntity) {
                    // seq minus 1 converts the 1-based sequence to the index form that
                    // getSelectRows returned.
                    Integer row = dynamicObject.getInt("seq") - 1;
                    if (!selectedRows.contains(row)) {
                        String authenticateFlag = getAuthenticateFlag(awsType, dynamicObject);
                        String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                        if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "4".equals(authenticateFlag)) { //可抵扣发票
                            if ("1".equals(deduction_purpose)) {
                                gxdkTotalCount += 1;
                                if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                    gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                }
                            } else {
                                bgxdkTotalCount += 1;
                                if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                    bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                }
                            }
                        }
                        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) && "2".equals(authenticateFlag)) { // 运输发票
                            // 运输发票可勾选，无认证类型概念
                            gxdkTotalCount += 1;
                            if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            }
                        }
                    }
                }
            }
        }
        // 刷新抵扣数据
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount);
    }

    /**
     * 获取认证状态
     *
     * @param awsType
     * @param dynamicObject
     * @return
     */
    private String getAuthenticateFlag(String awsType, DynamicObject dynamicObject) {
        // Transport-deductible types keep their state in transport_deduction and the rest in
        // authenticate_flag, each suffixed with awsType; callers compare the result with 2 and 4
        // respectively.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            return dynamicObject.getString("transport_deduction" + awsType);
        } else {
            return dynamicObject.getString("authenticate_flag" + awsType);
        }
    }

    /**
     * 已勾选发票张数
     *
     * @param count
     */
    private void showSelectCount(int count) {
        // Updates the selection label and caches the count under select_count.
        Label label = (Label) getControl("labelap_select_count");
        label.setText(String.format("已选择 %s 条", count));
        this.getPageCache().put("select_count", String.valueOf(count));
    }

    /**
     * 提交勾选发票
     */
    private void submitReadyDeductSelect() {
        // Validates every selected row before anything is sent: effective and total tax must be
        // present and positive, with effective not above total, so effective 60 on total 100
        // passes while 0 or 120 fails. Purpose 2 also needs a reason. Each failure is listed with
        // getBillNo and the whole submit is abandoned.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        //勾选记录条数
        int selectCount = 0;
        JSONArray taxDeductInvoiceArray = new JSONArray();
        JSONObject example = null;
        // 运输发票流水号
        List<String> transportDeductSerialNos = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        // 获取可勾选发票
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            // 抵扣类型页签
            String entryentity = entityEnum.getName();
            // 发票类型
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

            EntryGrid entryGrid = getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length <= 0) {
                continue;
            }
            for (int selectRow : selectRows) {
                // 选中行的对象
                DynamicObject dynamicObject = getModel().getEntryRowEntity(entryentity, selectRow);
                BigDecimal effectiveTaxAmount = dynamicObject.getBigDecimal("effective_tax_amount" + awsType);
                BigDecimal totalTaxAmount = dynamicObject.getBigDecimal("total_tax_amount" + awsType);
                if (totalTaxAmount == null || effectiveTaxAmount == null || totalTaxAmount.compareTo(BigDecimal.ZERO) <= 0
                        || effectiveTaxAmount.compareTo(BigDecimal.ZERO) <= 0 || effectiveTaxAmount.compareTo(totalTaxAmount) > 0) {
                    message.append(String.format(ResManager.loadKDString("发票：%s 有效税额错误。", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin", new Object[0]), getBillNo(dynamicObject, awsType))).append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                if ("2".equals(deduction_purpose)) {
                    // 不抵扣原因
                    String not_deductible_type = dynamicObject.getString("not_deductible_type" + awsType);
                    if (StringUtils.isEmpty(not_deductible_type)) {
                        message.append(String.format(ResManager.loadKDString("发票：%s 不抵扣原因未填写。", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin", new Object[0]), getBillNo(dynamicObject, awsType))).append(ViewUtil.LINE_SEPARATOR);
                        continue;
                    }
                }
                // 操作类型
                if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                    example = new JSONObject();
                    example.put("serial_no", dynamicObject.getString("serial_no" + awsType));
                    example.put("invoice_type", invoiceType);
                    example.put("deduction_purpose", dynamicObject.getString("deduction_purpose" + awsType));
                    example.put("not_deductible_type", dynamicObject.getString("not_deductible_type" + awsType));
                    // invoice_code is left out for the HGJKS and ELECTRIC_SPECIAL types.
                    if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                        example.put("invoice_code", dynamicObject.getString("invoice_code" + awsType));
                    }
                    example.put("invoice_no", dynamicObject.getString("invoice_no" + awsType));
                    example.put("effective_tax_amount", dynamicObject.get("effective_tax_amount" + awsType));
                    example.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
                    example.put("authenticate_flag", "4");
                    taxDeductInvoiceArray.add(example);
                } else {
                    // 运输发票 抵扣勾选
                    transportDeductSerialNos.add(dynamicObject.getString("serial_no" + awsType));
                }
            }
        }
        // 校验
        if (StringUtils.isNotBlank(message.toString())) {
            // All collected errors are shown together, one per line, and nothing is submitted.
            ViewUtil.showMessage(this, message.toString());
            return;
        }
        // 无发票
        if (CollectionUtils.isEmpty(taxDeductInvoiceArray) && CollectionUtils.isEmpty(transportDeductSerialNos)) {
            // Reached when nothing is selected in any grid.
            getView().showTipNotification("请先选择发票", 2000);
            return;
        }

        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // One batch number covers both service calls so they record the same batch.
        String batchNo = UUID.getBatchNo("READY");
        selectCount += selectSerive.readyDeductSelect(taxDeductInvoiceArray, "4", taxPeriod, batchNo);
        // 勾选运输抵扣
        selectCount += selectSerive.readyDeductTransport(transportDeductSerialNos, "2", taxPeriod, batchNo);

        // 无发票被勾选
        if (selectCount == 0) {
            // The service calls return how many invoices they changed; a total of 0 means the
            // selected invoices were in no state to pre-select, so the user is told to query
            // again.
            getView().showTipNotification("选中发票抵扣状态未'已勾选'或'已认证',请点击'查询',刷新数据后再选择", 2000);
            return;
        }

        clearAllSelection();
        // 提交发票可能变动了原发票抵扣状态，需要重新查询发票
        queryInvoice();
        // Selection is cleared and the grids reloaded first, because the submit may have changed
        // the invoices' deduction states.
        getView().showSuccessNotification("提交预勾选成功");
    }

    /**
     * 发票编号
     *
     * @param dynamicObject
     * @param awsType
     * @return
     */
    private String getBillNo(DynamicObject dynamicObject, String awsType) {
        // Builds the identifier shown in submit errors from type-specific fields: code-number for
        // types 1, 2, 4, 12, 15, 16 and 20, train_num-sequence_no for 9, eticket_no-print_num for
        // 10, invoice_no alone for 21 and 27, and an empty string for other types, a blank type or
        // a null row.
        String billNo = "";
        if (StringUtils.isNotEmpty(awsType) && dynamicObject != null) {
            switch (awsType) {
                case "1":
                case "2":
                case "4":
                case "12":
                case "15":
                case "16":
                case "20":
                    // 发票代码-发票号码
                    billNo = dynamicObject.getString("invoice_code" + awsType) + "-"
                            + dynamicObject.getString("invoice_no" + awsType);
                    break;
                // 列车:车次号-票号
                case "9":
                    billNo = dynamicObject.getString("train_num" + awsType) + "-"
                            + dynamicObject.getString("sequence_no" + awsType);
                    break;
                // 机打电子发票：发票号码-打印流水号
                case "10":
                    billNo = dynamicObject.getString("eticket_no" + awsType) + "-"
                            + dynamicObject.getString("print_num" + awsType);
                    break;
                case "21":
                    // 航空运输发票号码
                case "27":
                    // 船带票:发票号码
                    billNo = dynamicObject.getString("invoice_no" + awsType);
                    break;
                default:
                    break;
            }
        }

        return billNo;
    }

    /**
     * 扫描仪预勾选
     */
    private void scannerSubmitReadyDeductSelect() {
        // Scanner pre-selection needs an accounting org; tax org alone is not enough here.
        Long orgId = getCurrentOrgId();
        if (orgId == null) {
            getView().showTipNotification("扫描仪预勾选核算组织不能为空");
            return;
        }
        CustomControl scannerControl = getControl(SCANNER_CONTROL);
        // Starts the scan on the client; results come back as scanner events handled by
        // customEvent.
        ScannerService.scanner(scannerControl, getView().getPageId(), "invoice");

    }

    /**
     * Handles client events from the scanner control and the progress dialog. scanner_success
     * hands each scanned file to recognitionReadySelect with page id, org, tax org and period;
     * scanner_uploadFinish, or a scanner_fail that ScannerService reports as handled, opens the
     * result list.
     */
    @Override
    public void customEvent(final CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        if ("scanner_fail".equals(e.getEventName())) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                readyDeductSelect();
            }
        } else if ("scanner_success".equals(e.getEventName())) {
            logger.info("扫描仪预勾选：" + eventArgs);
            Long orgId = getCurrentOrgId();
            Long taxOrgId = getTaxOrgId();
            // The success payload is JSON whose data object carries the file's url and name.
            final JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            String pageId = this.getView().getPageId();
            Date taxPeriod = (Date) this.getModel().getValue("tax_period");
            ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
            selectSerive.recognitionReadySelect(RequestContext.get(), url, name, pageId, orgId, taxOrgId, taxPeriod);
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            readyDeductSelect(); //打开扫描结果列表
        } else if ("dialog".equals(e.getEventName())) {
            String startProgress = (String) this.getPageCache().get("startprogress");
            if (kd.bos.util.StringUtils.isBlank(startProgress)) {
                progressBarVisible(Boolean.FALSE, null);
                return;
            }
            int progress = 0;

            String cacheProgress = (String) this.getPageCache().get("progress");
            RecognitionProgress recognitionProgress = null;
            if (kd.bos.util.StringUtils.isNotEmpty(cacheProgress)) {
                logger.info("进度结果：" + cacheProgress);
                try {
                    recognitionProgress = (RecognitionProgress) JSON
                            .parseObject(cacheProgress, RecognitionProgress.class);
                } catch (Exception e1) {
                    this.getView().showErrorNotification(cacheProgress + "转换对象异常");
                }
            }
            if (recognitionProgress != null) {
                progress = recognitionProgress.getProgress();
                String handleUrl = recognitionProgress.getHandleUrl();
                int handleUrlIndex = recognitionProgress.getHandleUrlIndex();
                int handleUrlSize = recognitionProgress.getHandleUrlSize();
                handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
                int unHandleSize = recognitionProgress.getUnHandleSize();
                if (kd.bos.util.StringUtils.isNotEmpty(handleUrl)) {
                    String fileName = handleUrl.substring(handleUrl.lastIndexOf('/') + 1, handleUrl.length());
                    String[] descriptionArray = new String[]{"待处理文件剩余" + unHandleSize + "个",
                            "正在处理中("
                                    + handleUrlIndex + "/"
                                    + handleUrlSize + ")"};
                    progressBarVisible(Boolean.TRUE, descriptionArray);
                }
            }

            String taskUrls = (String) this.getPageCache().get("taskUrls");
            // At 100 or more the cached progress and task list are removed, excel_submit is
            // re-enabled and the dialog hidden; taskUrls was read just before, so result files are
            // still opened below.
            if (progress >= 100) {
                this.getPageCache().remove("progress");
                this.getPageCache().remove("taskUrls");
                getView().setEnable(Boolean.TRUE, new String[]{"excel_submit"});
                progressBarVisible(Boolean.FALSE, null);
            }
            if (kd.bos.util.StringUtils.isNotEmpty(taskUrls)) {
                String[] urls = taskUrls.split(",");
                int size = urls.length;
                for (int i = 0; i < size; i++) {
                    String url = urls[i];
                    String resultFile = (String) this.getPageCache().get("exportResult_" + url);
                    if (kd.bos.util.StringUtils.isNotEmpty(resultFile)) {
                        this.getView().openUrl(resultFile);
                        this.getView().getPageCache().remove("exportResult_" + url);
                    }
                }
            }
        }
    }

    /**
     * 扫描仪预勾选结果列表
     */
    private void readyDeductSelect() {
        // Opens the scanner result list modally with this page id as lastPageId; its close returns
        // through readySelect_resultCallback in closedCallBack.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("lastPageId", this.getView().getPageId());
        FormShowParameter showParameter = newPage("rim_scanner_select_result", customParams, "readySelect_resultCallback");
        showParameter.setCaption("扫描仪预勾选结果列表");
        getView().showForm(showParameter);
    }

    /**
     * Builds a modal, titled form; a close callback is attached only when callBackId is not empty.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    /**
     * Collects the same rows cancelReadyDeductSelect counted: deductible rows with flag 4 go into
     * a JSON batch with authenticate_flag 0, transport rows with transport_deduction 2 go by
     * serial number with 0. Rows in other states are skipped without a message.
     */
    private void cancelReadySelectOperate() {

        JSONArray taxDeductInvoiceArray = new JSONArray();
        JSONObject example = null;
        // 运输发票流水号
        List<String> transportDeductSerialNos = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        // 获取可勾选发票
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            // 1.抵扣类型页签
            String entryentity = entityEnum.getName();
            // 2.发票类型
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

            // 2.获取选中行
            EntryGrid entryGrid = getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length <= 0) {
                continue;
            }
            for (int selectRow : selectRows) {
                // 选中行的对象
                DynamicObject dynamicObject = getModel().getEntryRowEntity(entryentity, selectRow);
                String authenticateFlag = getAuthenticateFlag(awsType, dynamicObject);
                // 操作类型
                if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "4".equals(authenticateFlag)) { //可以抵扣发票
                    example = new JSONObject();
                    example.put("serial_no", dynamicObject.getString("serial_no" + awsType));
                    example.put("invoice_type", invoiceType);
                    example.put("deduction_purpose", dynamicObject.getString("deduction_purpose" + awsType));
                    example.put("effective_tax_amount", dynamicObject.get("effective_tax_amount" + awsType));
                    // The payload's tax_period is the current month from the clock, while the
                    // service calls below receive the form's tax period.
                    example.put("tax_period", DateUtils.format(new Date(), "yyyyMM"));
                    example.put("authenticate_flag", "0");
                    taxDeductInvoiceArray.add(example);
                } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) && "2".equals(authenticateFlag)) { // 运输发票
                    // 运输发票 抵扣类型勾选
                    transportDeductSerialNos.add(dynamicObject.getString("serial_no" + awsType));
                }
            }
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        new DeductInvoiceOperateService();
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        String batchNo = UUID.getBatchNo("READY");
        // Both calls share one batch number; their return counts are not checked, and the grids
        // are reloaded afterwards.
        selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0", taxPeriod, batchNo);
        // 撤销运输预勾选
        selectSerive.readyDeductTransport(transportDeductSerialNos, "0", taxPeriod, batchNo);
        queryInvoice();
        getView().showSuccessNotification("撤销预勾选成功");
    }

    /**
     * 缓存预抵扣统计数据并刷新
     * @param gxdkTotalCount
     * @param gxdkTotalTaxAmount
     * @param bgxdkTotalCount
     * @param bgxdkTotalTaxAmount
     */
    private void asyncRefreshSumData(int gxdkTotalCount, BigDecimal gxdkTotalTaxAmount,
                                     int bgxdkTotalCount, BigDecimal bgxdkTotalTaxAmount) {
        // Shorthand that stores the totals and always queues the chart redraw.
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount, true);
    }

    /**
     * Stores the four totals as strings in the page cache, where refreshSumData parses them;
     * sumFlag true queues a refreshSumData client callback with a timeout of 10.
     */
    private void asyncRefreshSumData(int gxdkTotalCount, BigDecimal gxdkTotalTaxAmount,
                                     int bgxdkTotalCount, BigDecimal bgxdkTotalTaxAmount, boolean sumFlag) {
        this.getView().getPageCache().put(CACHE_READY_DEDUCT_TOTAL_COUNT, String.valueOf(gxdkTotalCount));
        this.getView().getPageCache().put(CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT, String.valueOf(gxdkTotalTaxAmount));
        this.getView().getPageCache().put(CACHE_READY_UNDEDUCT_TOTAL_COUNT, String.valueOf(bgxdkTotalCount));
        this.getView().getPageCache().put(CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT, String.valueOf(bgxdkTotalTaxAmount));
        // 已抵扣信息
        if (sumFlag) {
            this.getView().addClientCallBack("refreshSumData", 10);
        }
    }
    /**
     * 刷新统计数据
     */
    private void refreshSumData() {

        //可勾选
        int gxdkTotalCount = Integer.parseInt(this.getView().getPageCache().get(CACHE_READY_DEDUCT_TOTAL_COUNT));
        // Reads the cached totals; the remaining count is sum_count minus both pre-selected
        // counts, so 10 loaded with 3 deduct and 2 not-deduct leaves 5.
        BigDecimal gxdkTotalTaxAmount = BigDecimalUtil.transDecimal(this.getView().getPageCache().get(CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT));
        //不可勾选
        int bgxdkTotalCount = Integer.parseInt(this.getView().getPageCache().get(CACHE_READY_UNDEDUCT_TOTAL_COUNT));
        BigDecimal bgxdkTotalTaxAmount = BigDecimalUtil.transDecimal(this.getView().getPageCache().get(CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT));
        //总计数量
        int sumCount = (int) getModel().getValue("sum_count");
        // 剩余勾选
        int leftCount = sumCount - gxdkTotalCount - bgxdkTotalCount;
        // 获取总金额统计
        BigDecimal sumAmount = BigDecimal.ZERO;
        //饼图
        drawPieChart(gxdkTotalCount, bgxdkTotalCount, leftCount);
        // 柱状图
        String cache = this.getView().getPageCache().get(CACHE_DEDUCTED_TAX_AMOUNT);
        // 进项税额
        BigDecimal inputTaxAmount = BigDecimal.ZERO;
        // Input tax is the ready deduct total plus the deducted total that getDeductedInvoiceSum
        // or clearListData cached.
        inputTaxAmount = inputTaxAmount.add(gxdkTotalTaxAmount).add(new BigDecimal(cache));
        // 本期预估销项税额、上期留底税额、本期销售额
        Map<String, BigDecimal> dataMap = getCurrentOutputTaxAmount();
        BigDecimal currentSaleTax = dataMap.get("sale_tax_amount");
        BigDecimal leftTax = dataMap.get("surplus_tax_amount");
        BigDecimal saleAmount = dataMap.get("sale_amount");
        // 预估应纳税额
        BigDecimal payTaxAmount = BigDecimal.ZERO;
        // 计算税负
        if (inputTaxAmount == null || currentSaleTax == null || leftTax == null ||
                saleAmount == null || saleAmount.compareTo(BigDecimal.ZERO) == 0) {
            // A missing figure or zero sales shows 0% and draws payable tax as 0.
            getModel().setValue("tax_rate", "0%");//税负率
        } else {
            // Payable is sale tax minus carried-over tax minus input tax; the rate is payable
            // times 100 over sales, two places, half-up. Example: 1300 - 200 - 800 = 300 on sales
            // of 10000 gives 3.00%.
            payTaxAmount = currentSaleTax.subtract(leftTax).subtract(inputTaxAmount);
            BigDecimal payTaxAmountPercent = payTaxAmount.multiply(new BigDecimal(100));
            BigDecimal taxRate = payTaxAmountPercent.divide(saleAmount, 2, BigDecimal.ROUND_HALF_UP);
            // A negative rate, when input tax exceeds what is owed, is shown as 0, while the
            // payable bar keeps the negative amount.
            if (taxRate.compareTo(BigDecimal.ZERO) < 0) {
                taxRate = BigDecimal.ZERO;
            }
            getModel().setValue("tax_rate", taxRate + "%");//税负率
        }
        drawCustomChart(currentSaleTax, leftTax, inputTaxAmount, payTaxAmount);
    }


    /**
     * 打开本期销项税额录入页面
     */
    private void showAddForm() {
        // Opens rim_current_tax_add modally with the tax period and an org: the selected org, else
        // the tax org, else the login org.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_current_tax_add");
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        String taxPeriodStr = DateUtils.format(taxPeriod);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_current_tax_add");
        Map<String, Object> customParam = new HashMap<>();
        Long org = RequestContext.get().getOrgId();
        if (getCurrentOrgId() != null) {
            org = getCurrentOrgId();
        } else if (getTaxOrgId() != null) {
            org = getTaxOrgId();
        }
        customParam.put("orgId", org);
        customParam.put("tax_period", taxPeriodStr);
        param.setCustomParams(customParam);
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    // 本期销项税额、上期留底税额、销售额，优先取页面缓存
    private Map<String, BigDecimal> getCurrentOutputTaxAmount() {

        // Returns sale_tax_amount, surplus_tax_amount and sale_amount for the selected org, or the
        // tax org when org is empty. A cached entry is returned as is; otherwise DeductionConstant
        // computes it for the tax period and a non-empty result is cached. The key holds no
        // period, so the entry stays in use for that org until closedCallBack replaces it.
        Map<String, BigDecimal> map = new HashMap<>(3);
        Long orgId = getCurrentOrgId();
        if (orgId == null) {
            orgId = getTaxOrgId();
        }
        String cache = this.getView().getPageCache().get(CACHE_OUTPUT_TAX_AMOUNT + orgId);
        if (StringUtils.isNotEmpty(cache)) {
            map = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(cache, Map.class);
            return map;
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        map = DeductionConstant.getCurrentTaxAmount(orgId, taxPeriod);
        if (!CollectionUtils.isEmpty(map)) {
            this.getView().getPageCache().put(CACHE_OUTPUT_TAX_AMOUNT + orgId, SerializationUtils.toJsonString(map));
        }
        return map;
    }

    /**
     * Prefers the accounting org's tax number and falls back to the tax org's; returns an empty
     * string when neither yields one.
     */
    private String getTaxNo() {
        // 选择组织默认取核算组织
        Long orgId = getCurrentOrgId();
        Long taxOrgId = getTaxOrgId();
        String taxNo = "";
        if (orgId != null) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        // 核算组织未取到税号时取税务组织
        if (StringUtils.isEmpty(taxNo) && taxOrgId != null) {
            taxNo = TenantUtils.getTaxNoByTaxOrgId(taxOrgId);
        }
        return taxNo;
    }

    /**
     * Returns the id of the selected accounting org, or null when the field is empty.
     */
    private Long getCurrentOrgId() {
        // 选择组织默认取核算组织
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }


    /**
     * 统计已抵扣发票张数和税额
     */
    private void getDeductedInvoiceSum() {

        // Adds three service results for org, tax org and period: selected deductions, calculated
        // ordinary deductions and calculated other deductions. Empty maps are skipped; counts and
        // amounts are summed, e.g. 2/100 + 1/30 + nothing gives 3 and 130, and cached for
        // refreshSumData.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        ReadyDeductConfirmService readyDeductConfirmService = new ReadyDeductConfirmService();
        Long orgId = getCurrentOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // 已抵扣金额
        BigDecimal deductedTaxAmount = BigDecimal.ZERO;
        // 已抵扣张数
        int deductedCount = 0;
        //已勾选
        Map<String, Object> taxDeductSumMap = readyDeductConfirmService.queryDeductSelected(orgId, getTaxOrgId(), taxNo, taxPeriod, null);
        if (!CollectionUtils.isEmpty(taxDeductSumMap)) {
            deductedCount += Integer.parseInt(taxDeductSumMap.get("deduct_selected_num") + "");
            deductedTaxAmount = deductedTaxAmount.add(new BigDecimal(taxDeductSumMap.get("deduct_selected_amount") + ""));
        }
        //计算抵扣（普通发票）
        Map<String, Object> ordinarySumMap = readyDeductConfirmService.queryDeductCalcOrdinary(orgId, getTaxOrgId(), taxNo, taxPeriod, "1");
        if (!CollectionUtils.isEmpty(ordinarySumMap)) {
            deductedCount += Integer.parseInt(ordinarySumMap.get("calc_ordinary_deduct_num") + "");
            deductedTaxAmount = deductedTaxAmount.add(new BigDecimal(ordinarySumMap.get("calc_ordinary_deduct_amount") + ""));
        }
        //计算抵扣（其他）
        Map<String, Object> otherTransportSumMap = readyDeductConfirmService.queryDedutCalcOthers(orgId, getTaxOrgId(), taxPeriod, "1");
        if (!CollectionUtils.isEmpty(otherTransportSumMap)) {
            deductedCount += Integer.parseInt(otherTransportSumMap.get("calc_others_deduct_num") + "");
            deductedTaxAmount = deductedTaxAmount.add(new BigDecimal(otherTransportSumMap.get("calc_others_deduct_amount") + ""));
        }
        this.getView().getPageCache().put(CACHE_DEDUCTED_COUNT, String.valueOf(deductedCount));
        this.getView().getPageCache().put(CACHE_DEDUCTED_TAX_AMOUNT, String.valueOf(deductedTaxAmount));
    }

    /**
     * Redraws the pie from three slices: deduct, not-deduct and remaining counts, in that order.
     */
    private void drawPieChart(int gxdkCount, int bgxdkCount, int leftCount) {
        PieChart pieChart = getControl("piechartap");
        if (pieChart == null) {
            getView().showTipNotification("找不到piechartap标识，无法绘制饼图");
            return;
        }

        if (pieChart != null) {
            pieChart.clearData();
        }

        PieSeries pieSeries = pieChart.createPieSeries("所有可抵扣发票");
        pieChart.setShowTitle(false);
        pieChart.setShowTooltip(true);
        // Inner and outer radius make a ring; itemStyle and emphasis are passed through
        // setPropValue as raw chart options.
        pieSeries.setRadius("40%", "70%");

        Map<String, Object> itemStyleMap = new HashMap<>(3);
        itemStyleMap.put("borderRadius", 10);
        itemStyleMap.put("borderColor", "#fff");
        itemStyleMap.put("borderWidth", 1);
        pieSeries.setPropValue("itemStyle", itemStyleMap);

        Map<String, Object> labelItem = new HashMap<>();
        labelItem.put("show", true);
        labelItem.put("fontSize", "40");
        labelItem.put("fontWeight", "bold");

        Map<String, Object> label = new HashMap<>(1);
        label.put("label", labelItem);
        pieSeries.setPropValue("emphasis", label);

        ItemValue item1 = new ItemValue("当期预抵扣", gxdkCount, "#40A9FF");
        ItemValue item2 = new ItemValue("当期不抵扣", bgxdkCount, "#FFA940");
        ItemValue item3 = new ItemValue("剩余发票", leftCount, "#91CC75");
        pieSeries.setData(new ItemValue[]{item1, item2, item3});
        pieChart.refresh();
    }

    /**
     * 绘制柱状图
     *
     * @param currentSaleTax 当前组织预计本期销项税额
     * @param leftTax        留底税额
     * @param inputTaxAmount 已抵扣税额
     * @param payTaxAmount   预估应纳税额
     */
    private void drawCustomChart(BigDecimal currentSaleTax, BigDecimal leftTax,
                                 BigDecimal inputTaxAmount, BigDecimal payTaxAmount) {
        // The left chart shows estimated output tax alone; the right chart stacks carried-over
        // tax, input tax and estimated payable in one bar. Null amounts are drawn as 0, and the
        // four values are also written to model fields.
        BarChart barchart1 = getControl("barchartap1");
        BarChart barchart2 = getControl("barchartap2");
        if (ObjectUtils.isEmpty(barchart1) && !ObjectUtils.isEmpty(barchart2)) {
            getView().showTipNotification("找不到图表的标识");
            return;
        }
        barchart1.clearData();
        barchart2.clearData();

        if (currentSaleTax == null) {
            currentSaleTax = BigDecimal.ZERO;
        }
        if (leftTax == null) {
            leftTax = BigDecimal.ZERO;
        }
        if (inputTaxAmount == null) {
            inputTaxAmount = BigDecimal.ZERO;
        }
        if (payTaxAmount == null) {
            payTaxAmount = BigDecimal.ZERO;
        }

        // 每个图表标题
        barchart1.setShowLegend(false);
        barchart2.setShowLegend(false);
        barchart1.setShowTooltip(true);
        barchart2.setShowTooltip(true);

        // 设置头部内容
        barchart1.setLegendVertical(false);
        barchart2.setLegendVertical(false);

        barchart1.addTooltip("confine", true);
        barchart2.addTooltip("confine", true);

        // 左图
        Axis categoryAxis = createCategoryAxis(barchart1, "左", true);
        categoryAxis.setCategorys(new String[]{"预估当期销项税额"});

        createValueAxis(barchart1, "左", false);

        // 左图
        BarSeries barSeries = barchart1.createBarSeries("预估当期销项税额");
        barSeries.setItemColor("#9F69E2");
        barSeries.setAnimationDuration(2000);
        barSeries.setData(new Number[]{currentSaleTax, null});
        barSeries.setType(ChartType.bar);

        // Series that share the stack name total are drawn on top of each other in one bar.
        barSeries.setStack("total");
        barSeries.setBarWidth("48px");

        barSeries.setPropValue("emphasis", new HashMap<>().put("focus", "series"));

        // 右图
        Axis categoryAxis2 = createCategoryAxis(barchart2, "右", true);
        categoryAxis2.setCategorys(new String[]{"当期预抵扣进项税额"});

        createValueAxis(barchart2, "右", false);

        BarSeries barSeries1 = barchart2.createBarSeries("上期留底税额");
        barSeries1.setItemColor("#6682F5");
        barSeries1.setAnimationDuration(2000);
        barSeries1.setData(new Number[]{leftTax});
        barSeries1.setType(ChartType.bar);

        barSeries1.setStack("total");

        // One emphasis map is shared by the three right-hand series.
        Map<String, Object> emphasis = new HashMap<>(1);
        emphasis.put("focus", "series");
        barSeries1.setPropValue("emphasis", emphasis);

        barSeries1.setBarWidth("48px");

        BarSeries barSeries2 = barchart2.createBarSeries("当期预抵扣进项税额");
        barSeries2.setItemColor("#FFC53D");
        barSeries2.setAnimationDuration(2000);
        barSeries2.setData(new Number[]{inputTaxAmount});
        barSeries2.setType(ChartType.bar);

        barSeries2.setStack("total");

        barSeries2.setPropValue("emphasis", emphasis);

        barSeries2.setBarWidth("48px");

        // 应纳税额
        BarSeries barSeries3 = barchart2.createBarSeries("预估当期应纳税额");
        barSeries3.setItemColor("#F57582");
        barSeries3.setAnimationDuration(2000);
        barSeries3.setData(new Number[]{payTaxAmount});
        barSeries3.setType(ChartType.bar);

        barSeries3.setStack("total");
        barSeries3.setPropValue("emphasis", emphasis);
        barSeries3.setBarWidth("48px");

        barchart1.addTooltip("trigger", "axis");
        barchart2.addTooltip("trigger", "axis");
        //气泡提示显示多个
        barchart1.addTooltip("axisPointer", new HashMap<>(1).put("type", "shadow"));
        barchart2.addTooltip("axisPointer", new HashMap<>(1).put("type", "shadow"));

        // Model fields get the same values as the bars, after the null-to-zero step above.
        getModel().setValue("current_sale_tax", currentSaleTax);//当前组织预计本期销项税额
        getModel().setValue("pay_tax_amount", payTaxAmount);//预估应纳税额
        getModel().setValue("input_tax_amount", inputTaxAmount);//当期预抵扣进项税额
        getModel().setValue("left_tax", leftTax);//上期留底税额

        // The chart controls are updated and refreshed only after the model values are set.
        this.getView().updateView("barchartap1");
        this.getView().updateView("barchartap2");

        barchart1.refresh();
        barchart2.refresh();

    }

    /**
     * 创建分类轴 category
     */
    private Axis createCategoryAxis(Chart chart, String name, boolean isX) {
        // Creates a hidden category axis on X or on Y, depending on isX.
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.category);
        } else {
            axis = chart.createYAxis(name, AxisType.category);
        }
        axis.setPropValue("show", false);// 是否显示
        return axis;
    }

    /**
     * 创建数据轴 value
     */
    private Axis createValueAxis(Chart chart, String name, boolean isX) {
        // Creates a hidden value axis on X or on Y; min 0 makes the bars start from zero.
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.value);
        } else {
            axis = chart.createYAxis(name, AxisType.value);
        }
        axis.setPropValue("show", false);
        axis.setPropValue("min", 0);     // 最小值
        return axis;
    }

    /**
     * Display names for the four project ids; any other id gives an empty string.
     */
    protected String getProjectName(String project) {
        switch (project) {
            case PROJECT_1:
                return "已入账";
            case PROJECT_2:
                return "已提报";
            case PROJECT_3:
                return "已签收";
            case PROJECT_4:
                return "可抵扣";
            default:
                return "";
        }
    }

    /**
     * 获取税务组织ID
     * @return
     */
    private Long getTaxOrgId() {
        // Returns the id of the selected tax org, or null when the field is empty.
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxOrgId = null;
        if (taxorg != null) {
            taxOrgId = taxorg.getLong("id");
        }
        return taxOrgId;
    }

    /**
     * 设置合计
     * @param entryentity
     * @param awsType
     * @param effectiveTaxAmount
     * @param invoiceAmount
     * @param totalTaxAmount
     * @param totalAmount
     */
    private void setListSummaryData(String entryentity, String awsType, BigDecimal effectiveTaxAmount, BigDecimal invoiceAmount, BigDecimal totalTaxAmount,
                                    BigDecimal totalAmount) {
        // Writes a grid's summary line through ViewUtil.setSummaryData, keyed by suffixed field
        // names; total_amount is included only for types 10, 9, 16 and 20.
        Map<String, Object> map = new HashMap<>();
        // 有效税额
        map.put("effective_tax_amount" + awsType, effectiveTaxAmount);
        // 发票金额
        map.put("invoice_amount" + awsType, invoiceAmount);
        // 合计税额
        map.put("total_tax_amount" + awsType, totalTaxAmount);
        if ("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) || "20".equals(awsType)) {
            // 合计金额
            map.put("total_amount" + awsType, totalAmount);
        }
        // 设置子单据体合计行
        ViewUtil.setSummaryData(this, entryentity, map);
    }

    /**
     * 内容点击:打开凭证明细
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Any field whose name contains vouch_no opens the voucher detail; the grid's entry key
        // gives the awsType suffix for reading the row's serial number.
        if (StringUtils.contains(fieldName, "vouch_no")) {
            EntryGrid entryGrid = (EntryGrid) hyperLinkClickEvent.getSource();
            String entryKey = entryGrid.getEntryKey();
            String awsType = DeductEntityEnum.getCodeByName(entryKey);
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject entryRowEntity = (DynamicObject) getModel().getEntryRowEntity(entryKey, rowIndex);
            String serialNo = entryRowEntity.getString("serial_no" + awsType);
            OpenVoucherDetailService.openVoucherViewBySerialNo(this, serialNo);
        }
    }
}

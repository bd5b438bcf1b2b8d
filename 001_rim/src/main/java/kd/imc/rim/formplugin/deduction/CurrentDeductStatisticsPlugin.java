/*
 * Drives a page that shows the current tax-period deduction statistics for one taxpayer and lets
 * the user query, generate, cancel and confirm the statistics table. Each action goes through a
 * DeductService picked from the tax number's deduction type, and the tax number is resolved again
 * from the org and tax org fields on every call. Toolbar operations pass a login check in
 * beforeDoOperation, then go through doOperate. There, cancel and create ask for confirmation
 * first, and confirm opens a modal signing form whose close callback calls the service. Batch
 * numbers are kept in the page cache so delayed client callbacks can poll results, and each
 * successful response is rendered by addCurrentStatisticsModel.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 当前统计
 */
public class CurrentDeductStatisticsPlugin extends LicenseFormPlugin
        implements TabSelectListener, BeforeF7SelectListener {
    private static Log LOGGER = LogFactory.getLog(CurrentDeductStatisticsPlugin.class);

    /**
     * 当前统计单据体
     */
    private static final String CURRENT_STATISTICSE_NTRYENTITY = "entryentity_cur";

    /**
     * 当前统计步骤条
     */
    private static final String CURRENT_WIZARDAP = "wizardap";

    /**
     * Key of the container that showInvoiceLists embeds the invoice list into, through an
     * in-container show type.
     */
    private static final String KEY_DATA_FLEX = "flex_current_invoice";

    /**
     * 生成统计表的流水号
     */
    private static final String BATCH_NO_CREATE_STATISTICS = "batch_no_create_statistics";
    /**
     * 撤销统计表的流水号
     */
    private static final String BATCH_NO_CANCEL_STATISTICS = "batch_no_cancel_statistics";

    /**
     * 确认统计表的流水号
     */
    private static final String BATCH_NO_CONFIRM_STATISTICS = "batch_no_confirm_statistics";


    /**
     * Maps the createTjbbStatus codes to the text shown by setStatisticsStatus. Code 25 is also
     * set locally by addCurrentStatisticsModel when a pre-statistic is detected. A code missing
     * from the map looks up null, and String.format prints that as the word null.
     */
    private static final Map<String, String> CREATE_TJBB_STATUS = new HashMap<String, String>(16) {
        // Needed because the anonymous subclass inherits HashMap's Serializable contract.
        private static final long serialVersionUID = 1L;

        {
            put("01", "未生成统计报表");
            put("02", "已生成统计报表，并可以进行确认签名");
            put("03", "预统计(未到申报期)");
            put("04", "已生成统计报表，但不能进行确认签名");
            put("05", "已确认签名");
            put("21", "统计报表生成中");
            put("22", "没有符合条件的记录, 请先勾选发票，然后生成统计报表");
            put("23", "转登记纳税人不能进行当前统计");
            put("24", "统计报表认证中");
            put("25", "预统计，撤销统计表后再生成，才能进行确认签名");
        }
    };


    /**
     * 当前统计查询按钮
     */
    public static final String QUERY_CURRENT_STATISTICS = "query_current_statistics";
    /**
     * 统计撤销
     */
    private static final String CANCE_STATISTICS = "cance_statistics";
    /**
     * 确认统计
     */
    private static final String CONFIRM_STATISTICS = "confirm_statistics";
    /**
     * 生成统计表
     */
    private static final String CREATE_STATISTICS = "create_statistics";

    private static final String[] ITEMS_HEADERS = {"序号", "发票类型", "发票代码", "发票号码", "开票日期", "不含税金额", "可抵扣税额", "发票状态",
            "是否勾选", "勾选时间", "抵扣用途", "不抵扣原因", "管理状态"};

    /**
     * Wires the tab select, toolbar item click and org F7 listeners. Without the item click
     * registration on both toolbars, their buttons would not reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        // 增加标签页的选择事件监听
        Tab tab1 = this.getView().getControl("tabap");
        // tabSelected only reads the key, so this registration has no visible effect on the page.
        tab1.addTabSelectListener(this);
        this.addItemClickListeners("toolbarap");

        BasedataEdit base = this.getView().getControl("org");
        // beforeF7Select is empty, so the org picker opens unfiltered.
        base.addBeforeF7SelectListener(this);

        // 子表的工具条按钮的监听增加子表照的按压事件监听方法
        this.addItemClickListeners("advcontoolbarap11");
    }

    /**
     * initialize 为开发平台的生命周期方法，在插件初始化的时候调用此方法，所有控件的属性设置在此设置
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 新建数据后初始化界面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the org to the request's org before anything else, because getCurrentOrgId and
        // the tax number lookup both read this field.
        this.getModel().setValue("org", RequestContext.get().getOrgId());
        setCompanyInfo();
        initView();

        // When this config value is 1 the list opens at once. The client callback below is still
        // added, so in that mode showInvoiceLists runs a second time when the client answers.
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        // 单元测试模式下直接加载发票列表
        if ("1".equals(unittestFlag)) {
            showInvoiceLists(this.getCurrentOrgId());
        }
        // The embedded list opens only when the client calls back with the name queryInvoice after
        // 100 ms; clientCallBack handles that name.
        this.getView().addClientCallBack("queryInvoice", 100);

    }

    /**
     * Resets the page to the state it has before any statistics are known. afterCreateNewData,
     * propertyChanged and cancelStatistics all call it. It hides the three action buttons, moves
     * the wizard to step 0, blanks the labels and clears the updatetime field and the entry rows.
     */
    private void initView() {
        // 控制按钮
        getView().setVisible(Boolean.FALSE, new String[]{CANCE_STATISTICS, CONFIRM_STATISTICS, CREATE_STATISTICS});

        // 根据业务将当前步骤条更新
        setStep(CURRENT_WIZARDAP, 0, "process");

        Label labelCurPeriod = getView().getControl("label_cur_period");
        labelCurPeriod.setText(String.format("当前属期:%s", ""));

        // An empty status skips the map lookup and stores an empty tjbb_status. exportData then
        // refuses to export until a query fills the status again.
        setStatisticsStatus("");

        Label labelUpdateTime = getView().getControl("label_cur_updatetime");
        labelUpdateTime.setText(String.format("统计表更新时间:%s", ""));
        getModel().setValue("updatetime", null);
        // 清空统计表明细
        getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);

    }

    /**
     * 填充页面上的头信息
     */
    private void setCompanyInfo() {
        // 获取当前登记纳税人的 税号
        String taxNo = DeductStatisticsService.getTaxNo(this, getCurrentOrgId(), getTaxOrgId());

        // 填充纳税人名称
        Label labeCurrentName = getView().getControl("label_cur_name");
        // The company name and the tax number are both resolved from the same org and tax org
        // pair, so they always describe the same taxpayer.
        String companyName = DeductStatisticsService.getCompanyName(this, getCurrentOrgId(), getTaxOrgId());
        labeCurrentName.setText(String.format("纳税人名称:%s", companyName));

        // 填充纳税人识别号
        Label labelCurrentTaxno = getView().getControl("label_cur_taxno");
        labelCurrentTaxno.setText(String.format("纳税人识别号:%s", taxNo));

        // 获取抵扣类型，根据不同的抵扣类型，加载不同的查询的按钮
        // 填充税款期号
        String dkType = DeductionConstant.getDkType(taxNo);
        // The factory returns null for an unsupported deduction type, and then no period call is
        // made. The return value of getTaxPeriod is not used; the period label is filled from the
        // cached skssq instead.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService != null) {
            deductService.getTaxPeriod();
        }
        Label labeCurrentTaxPeriod = getView().getControl("label_curr_tax_period");
        // Shows the period cached for this tax number; addCurrentStatisticsModel overwrites it
        // once a statistics response arrives.
        labeCurrentTaxPeriod.setText(DeductionConstant.getSkssq(taxNo));

    }

    /**
     * 查询当前统计的发票抵扣勾选信息
     *
     * @param orgId 核算组织id
     */
    private void showInvoiceLists(Long orgId) {
        // 获取税号
        String taxNo = DeductStatisticsService.getTaxNo(this, getCurrentOrgId(), getTaxOrgId());

        // Builds a bos_list view over the invoice bill, filtered to the current period's deduction
        // invoices for this tax number, and shows it inside the flex container.
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();

        // The listed bill defaults to rim_invoice; a mainformid custom parameter on this page
        // replaces it.
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);

        Map<String, Object> customParams = new HashMap<>();
        // Copies every custom parameter of this page into the list first, then overrides querytype
        // and invoicetype so the caller's values cannot replace them.
        customParams.putAll(parameter);
        customParams.put("querytype", "current_period");
        customParams.put("invoicetype", 0L);

        // 查询发票的默认查询属期为当前属期
        String skssq = DeductionConstant.getSkssq(taxNo);
        // Falls back to the first day of the current month. When a cached skssq exists it is
        // parsed as yyyyMM, so the list follows the cached period, not the calendar month.
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }

        // Passed to the list as JSON filters. org and tax_org are added only when set, while
        // tax_period is always present.
        JSONObject orgFilter = new JSONObject();
        if (orgId != null) {
            orgFilter.put("org", orgId);
        }
        Long taxOrgId = getTaxOrgId();
        if (taxOrgId != null) {
            orgFilter.put("tax_org", taxOrgId);
        }
        orgFilter.put("tax_period", taxPeriod);
        customParams.put("filters", orgFilter);

        // These QFilters restrict the rows to: deduction invoice types, the current tenant, the
        // delete value 1, a successful check status, this buyer tax number, authenticate flag 1, 2
        // or 3, and the chosen period.
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("invoice_type", QCP.in, InputInvoiceTypeEnum.getDeductionTypes()));
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", QCP.equals, "1");
        QFilter taxNoFilter = new QFilter("buyer_tax_no", QCP.equals, taxNo);
        QFilter taxPeriodFilter = new QFilter("tax_period", QCP.equals, taxPeriod);
        QFilter checkFilter = new QFilter("check_status", QCP.in, CheckContant.getSuccessStatus());
        // 只展示勾选状态为 1、2、3 的发票
        QFilter authenticateFilter = new QFilter("authenticate_flag", QCP.in,
                new String[]{"1", "2", "3"});
        filters.add(tenantFilter);
        filters.add(delFilter);
        filters.add(checkFilter);
        filters.add(taxNoFilter);
        filters.add(authenticateFilter);
        filters.add(taxPeriodFilter);

        listFilterParameter.setQFilters(filters);

        showParameter.setCaption("当期抵扣勾选发票");
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);

        // Uses the action id rim_invoice; closedCallBack closes this whole page when the list
        // returns close.
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_invoice"));
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Either org field changes which tax number is resolved. The header, the statistics view
        // and the invoice list must therefore all be rebuilt for the new taxpayer.
        String fieldKey = e.getProperty().getName();
        if ("org".equals(fieldKey) || "taxorg".equals(fieldKey)) {
            setCompanyInfo();
            initView();

            // 加载发票的信息
            this.getView().addClientCallBack("queryInvoice", 100);
        }
    }

    /**
     * 前端回调
     *
     * @param e 回调参数
     */
    public void clientCallBack(ClientCallBackEvent e) {
        // Handles delayed callbacks scheduled after actions. Each statistics callback reads the
        // batch number that its action cached, and an empty batch number means there is nothing to
        // poll.
        String name = e.getName();
        String batchNo = null;
        if ("queryInvoice".equals(name)) {
            showInvoiceLists(this.getCurrentOrgId());
        } else if (CREATE_STATISTICS.equals(name)) {
            batchNo = this.getView().getPageCache().get(BATCH_NO_CREATE_STATISTICS);
            // Polls with tjbz 1 for a generation request; the cancel branch below uses tjbz 0.
            queryStatisticeResult(batchNo, "1");
        } else if (CANCE_STATISTICS.equals(name)) {
            // 刷新统计状态
            batchNo = this.getView().getPageCache().get(BATCH_NO_CANCEL_STATISTICS);
            queryStatisticeResult(batchNo, "0");
        } else if (CONFIRM_STATISTICS.equals(name)) {
            batchNo = this.getView().getPageCache().get(BATCH_NO_CONFIRM_STATISTICS);
            // Polls a confirmation only while its batch number is cached; updateInvoiceStatus
            // removes it once the invoices have been updated. This branch does not schedule a
            // further callback itself.
            if (StringUtils.isNotEmpty(batchNo)) {
                String taxNo = DeductStatisticsService.getTaxNo(this, getCurrentOrgId(), getTaxOrgId());
                JSONObject queryParam = new JSONObject();
                queryParam.put("batchNo", batchNo);
                queryParam.put("taxNo", taxNo);
                String dkType = DeductionConstant.getDkType(taxNo);
                DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(),
                        this);
                if (deductService == null) {
                    this.getView().showErrorNotification("税局接口配置错误");
                    return;
                }
                JSONObject resultJson = deductService.queryConfirmStatisticTable(queryParam);
                if (ResultContant.isSuccess(resultJson)) {
                    handleConfirmStatistics(resultJson, dkType);
                }
            }

        }
    }

    /**
     * Asks the service for the result of an earlier generate or cancel request. It renders the
     * response and, for a cancel (tjbz 0), resets the invoice authenticate flag to 1. A blank
     * batch number makes it do nothing.
     */
    private void queryStatisticeResult(String batchNo, String status) {
        if (StringUtils.isNotEmpty(batchNo)) {
            // 获取登记纳税人税号
            String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(),
                    this);
            if (deductService == null) {
                this.getView().showErrorNotification("税局接口配置错误");
                return;
            }
            JSONObject param = new JSONObject();
            param.put("batchNo", batchNo);
            param.put("taxNo", taxNo);
            param.put("tjbz", status);
            JSONObject resultJson = deductService.queryStatisticTable(param);
            if (ResultContant.isSuccess(resultJson)) {
                addCurrentStatisticsModel(resultJson);
                if ("0".equals(status)) {
                    updateInvoiceStatus("1", dkType, resultJson);
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Reads the tab key and discards it; selecting a tab triggers no extra logic here.
        tabSelectEvent.getTabKey();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the action id of whatever form was closed. The signing form, the fpdk_
        // forms, the invoice list and the loginAfter replays each get their own branch.
        String actionId = closedCallBackEvent.getActionId();
        // 确认签名回调
        if (CONFIRM_STATISTICS.equals(actionId)) {
            // The signing form returns its secret, and it is sent to the service both as password
            // and as confirmSecret.
            Object confirmSecret = closedCallBackEvent.getReturnData();
            // 获取登记纳税人税号
            String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(),
                    this);
            if (deductService == null) {
                this.getView().showErrorNotification("税局接口配置错误");
                return;
            }
            // Each confirmation gets a fresh batch number derived from the tax number. It is
            // cached even if the call fails, so a later CONFIRM_STATISTICS callback can still poll
            // with it.
            String batchNo = UUID.getBatchNoByTaxNo(taxNo);
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("batchNo", batchNo);
            param.put("password", confirmSecret);
            param.put("confirmSecret", confirmSecret);
            param.put("userId", RequestContext.get().getUserId());
            JSONObject createResult = deductService.confirmStatisticTable(param);
            this.getView().getPageCache().put(BATCH_NO_CONFIRM_STATISTICS, batchNo);
            if (ResultContant.isSuccess(createResult)) {
                // 更新步骤条 按钮状态
                this.getView().showSuccessNotification("确认抵扣统计表成功");
                handleConfirmStatistics(createResult, dkType);
                // For deduction type 3 the first response may not be final, so the result is
                // polled again after 1000 ms through clientCallBack.
                if ("3".equals(dkType)) {
                    // 抵扣类型 3 需要再次查询确认结果
                    this.getView().addClientCallBack(CONFIRM_STATISTICS, 1000);
                }
                // 确认统计 记录日志
                inserSelectLog(batchNo, "8");
            } else {
                // Guards against a null result so the tip shows an empty reason instead of
                // throwing.
                this.getView().showTipNotification(
                        "确认抵扣统计表失败:" + (createResult != null ? createResult.getString("description") : ""));
            }

        } else if ("fpdk_dkgx_dktjcx".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                queryCurrentStatistics();
            }
        } else if ("fpdk_scdktjbb".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                createStatistics();
            }
        } else if ("fpdk_qxdktjbb".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                cancelStatistics();
            }
        } else if ("fpdk_gxConfirm".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {

            }
        } else if ("rim_invoice".equals(actionId)) {
            // The embedded invoice list returning close shuts this page too.
            if ("close".equals(closedCallBackEvent.getReturnData())) {
                this.getView().close();
            }
        } else if (actionId != null && actionId.indexOf("loginAfter") == 0) {//登录后操作，拿到的值前会加上了"loginAfter"
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                // Strips the prefix and replays the operation. For example,
                // loginAfterconfirm_statistics becomes confirm_statistics, which opens the signing
                // form. The replay calls doOperate directly, so the beforeDoOperation login check
                // is not repeated.
                this.doOperate(actionId.replace("loginAfter", ""));
            }
        }

    }

    /**
     * 导出excel
     */
    private void exportData() {

        // Only statuses 02, 03, 04, 05, 24 and 25 mean a table exists. For 01, 21, 22, 23, empty
        // or null the user gets a tip and nothing is exported.
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        boolean isAllowExport = ("02".equals(tjbbStatus) || "03".equals(tjbbStatus) || "04".equals(tjbbStatus)
                || "05".equals(tjbbStatus) || "24".equals(tjbbStatus) || "25".equals(tjbbStatus));
        if (!isAllowExport) {
            this.getView().showTipNotification("暂无统计数据");
            return;
        }
        String taxNo = DeductStatisticsService.getTaxNo(this, getCurrentOrgId(), getTaxOrgId());
        // The cached period in yyyyMM is reformatted to yyyy-MM for the history query.
        String taxperiod = DeductionConstant.getSkssq(taxNo);
        String dkType = DeductionConstant.getDkType(taxNo);

        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showTipNotification("税局接口配置错误", 2000);
            return;
        }

        // 查询已勾选发票明细
        JSONObject queryJson = deductService.queryHistoryStatistics(taxNo,
                DateUtils.format(DateUtils.stringToDate(taxperiod, "yyyyMM"), "yyyy-MM"));
        // Stops when the query succeeds but returns no invoice rows, so an export never has an
        // empty detail part.
        if (ResultContant.isSuccess(queryJson)) {
            if (CollectionUtils.isEmpty(queryJson.getJSONArray("data"))) {
                this.getView().showTipNotification("未查询到已勾选发票明细", 2000);
                return;
            }
        } else {
            this.getView().showTipNotification("查询已勾选发票明细失败：" + queryJson.get("description"), 2000);
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CURRENT_STATISTICSE_NTRYENTITY);
        Date updateTime = (Date) this.getModel().getValue("updatetime");
        // When only the tax org is chosen, the request's org is used as the export's org.
        Long orgId = this.getCurrentOrgId();
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }
        String companyName = DeductStatisticsService.getCompanyName(this, getCurrentOrgId(), getTaxOrgId());
        // The export combines the entry rows and the update time held in the model with the detail
        // rows just queried.
        JSONObject result = DeductStatisticsService.exportData(entryEntity, queryJson, orgId, taxNo, companyName,
                updateTime, "当期抵扣发票统计表", taxperiod);
        if (ResultContant.isSuccess(result)) {
            // On success the data field holds the file address, which is opened in the browser; an
            // empty value is treated as a failed export.
            String urls = result.getString("data");
            if (StringUtils.isEmpty(urls)) {
                this.getView().showTipNotification("导出Excel失败，请稍后再试。", 5000);
                return;
            }
            // 反馈给页面
            this.getView().openUrl(urls);
        } else {
            this.getView().showTipNotification(result.getString("description"), 5000);
        }

    }

    /**
     * Renders a confirmed table: it sets the status, hides the confirm button, finishes the last
     * wizard step and marks the invoices with flag 2. When the response has no status, 05 is
     * assumed.
     */
    private void handleConfirmStatistics(JSONObject result, String dkType) {
        JSONObject data = result.getJSONObject("data");
        String createTjbbStatus = "05";
        if (data != null && StringUtils.isNotEmpty(data.getString("createTjbbStatus"))) {
            createTjbbStatus = data.getString("createTjbbStatus");
        }
        setStatisticsStatus(createTjbbStatus);
        Boolean visiable = Boolean.FALSE;
        getView().setVisible(visiable, new String[]{CONFIRM_STATISTICS});
        setStep(CURRENT_WIZARDAP, 2, "finish");
        // 更新发票的勾选状态
        updateInvoiceStatus("2", dkType, result);
    }

    /**
     * 如果统计成功，更新发票的状态
     *
     * @param authenticateFlag 抵扣状态
     * @param dkTpye           抵扣类型 是否异步
     * @param result           返回的统计表json
     */
    private void updateInvoiceStatus(String authenticateFlag, String dkTpye, JSONObject result) {
        // For deduction type 3 the invoices are updated only when data.isFinish is the string
        // true. Otherwise the cached confirm batch number stays, so polling can still find it.
        // Every other type updates at once.
        boolean update = false;
        if ("3".equals(dkTpye)) {
            JSONObject data = result.getJSONObject("data");
            update = "true".equals(data.getString("isFinish"));
        } else {
            update = true;
        }
        if (update) {
            String taxNo = DeductStatisticsService.getTaxNo(this, getCurrentOrgId(), getTaxOrgId());
            // Removes the confirm batch number on every update, including updates made after a
            // cancel, where no confirm batch may be cached.
            getView().getPageCache().remove(BATCH_NO_CONFIRM_STATISTICS);
            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
            // Passes the flag, the tax number and the cached period parsed as yyyyMM to the shared
            // invoice service.
            deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo,
                    DateUtils.stringToDate(DeductionConstant.getSkssq(taxNo), "yyyyMM"));
        }
    }

    /**
     * 确认框回调
     *
     * @param messageBoxClosedEvent 回调参数
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each action runs only when the user chose Yes; any other answer leaves the page
        // unchanged.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CANCE_STATISTICS.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                cancelStatistics();
            }
        }
        if (CREATE_STATISTICS.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                createStatistics();
            }
        }
    }

    /**
     * 生成发票勾选统计表
     */
    private void createStatistics() {
        // 获取登记纳税人税号
        String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
        String dkType = DeductionConstant.getDkType(taxNo);

        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification("税局接口配置错误");
            return;
        }
        // A new batch number is derived from the tax number for this request. It is cached after
        // the call whether or not the call succeeds, and the callback for type 3 polls with it.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        param.put("batchNo", batchNo);
        param.put("tjbz", "1");
        JSONObject createResult = deductService.createStatisticTable(param);
        this.getView().getPageCache().put(BATCH_NO_CREATE_STATISTICS, batchNo);
        if (ResultContant.isSuccess(createResult)) {
            this.getView().showSuccessNotification("生成抵扣统计表成功");
            addCurrentStatisticsModel(createResult);
            // For type 3 the table may still be building, so a CREATE_STATISTICS callback polls
            // the result after 1000 ms.
            if ("3".equals(dkType)) {
                getView().addClientCallBack(CREATE_STATISTICS, 1000);
            }
            // 生成统计表 记录日志
            inserSelectLog(batchNo, "7");
        } else {
            // A null result gives no message at all; only a result carrying a description is
            // reported.
            if (null != createResult) {
                this.getView().showTipNotification("生成抵扣统计表失败:" + createResult.getString("description"));
            }
        }
    }

    /**
     * 撤销发票勾选统计表,取消统计标志
     */
    private void cancelStatistics() {
        // 获取登记纳税人税号
        String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification("税局接口配置错误");
            return;
        }
        // Unlike generation, the batch number is cached only when the cancel succeeds.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        param.put("batchNo", batchNo);
        param.put("tjbz", "0");
        JSONObject cancelResult = deductService.cancelStatisticTable(param);
        if (ResultContant.isSuccess(cancelResult)) {
            this.getView().showSuccessNotification("抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计");
            this.getView().getPageCache().put(BATCH_NO_CANCEL_STATISTICS, batchNo);
            // initView hides all three buttons, and then only the generate button is shown again,
            // so the user can select invoices and generate anew.
            initView();
            this.getView().setVisible(Boolean.TRUE, new String[]{"create_statistics"});

            // 更新发票勾选状态
            updateInvoiceStatus("1", dkType, cancelResult);
            // 撤销统计表 记录日志
            inserSelectLog(batchNo, "-7");
        } else {
            if (null != cancelResult) {
                this.getView().showTipNotification("撤销统计表失败:" + cancelResult.getString("description"));
            }
        }
    }

    /**
     * 查询当前统计表，更新到界面
     */
    private void queryCurrentStatistics() {
        // Starts from step 0. addCurrentStatisticsModel then moves the wizard forward based on the
        // flags in the response.
        setStep(CURRENT_WIZARDAP, 0, "process");

        // 获取登记纳税人税号
        String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification("税局接口配置错误");
            return;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // Queries with the tax number only; the service returns the table currently held for that
        // taxpayer, with no batch number involved.
        JSONObject queryJson = deductService.getStatisticTable(param);

        if (ResultContant.isSuccess(queryJson)) {
            addCurrentStatisticsModel(queryJson);
        } else {
            if (queryJson != null) {
                this.getView().showTipNotification("查询统计表失败:" + queryJson.getString("description"));
            }
        }
    }

    /**
     * Turns a statistics response into the page state: period and update-time labels, status,
     * cached period, button visibility, wizard step and entry rows. A successful response must
     * carry a data object, because data is read without a null check.
     */
    private void addCurrentStatisticsModel(JSONObject queryJson) {
        JSONObject data = queryJson.getJSONObject("data");

        // 刷新属期
        Label labelCurrPeriod = getView().getControl("label_cur_period");
        // The period is shown even when empty, but the header period label is replaced only by a
        // non-empty value.
        String taxPeriod = data.getString("taxPeriod");
        labelCurrPeriod.setText(String.format("当前属期:%s", taxPeriod));
        if (StringUtils.isNotEmpty(taxPeriod)) {
            Label labeCurrentTaxPeriod = getView().getControl("label_curr_tax_period");
            labeCurrentTaxPeriod.setText(taxPeriod);
        }

        // 填充更新时间
        Label labelUpdateTime = getView().getControl("label_cur_updatetime");
        String updateTime = data.getString("updateTime");
        labelUpdateTime.setText(String.format("统计表更新时间:%s", updateTime));
        // The model field keeps the time as a Date parsed with yyyy-MM-dd HH:mm:ss, because
        // exportData reads it back as a Date.
        if (StringUtils.isNotEmpty(updateTime)) {
            getModel().setValue("updatetime", DateUtils.stringToDate(updateTime, "yyyy-MM-dd HH:mm:ss"));
        } else {
            getModel().setValue("updatetime", null);
        }

        // May be overwritten with 25 further down, when the table turns out to be a pre-statistic.
        setStatisticsStatus(data.getString("createTjbbStatus"));
        // 缓存 属期信息
        String skssq = data.getString("skssq");
        if (StringUtils.isNotEmpty(skssq)) {
            String taxNo = DeductStatisticsService.getTaxNo(this, getCurrentOrgId(), getTaxOrgId());
            DeductionConstant.cacheSkssq(taxNo, skssq);
        }

        // 刷新查询统计按钮的状态
        Boolean show = Boolean.TRUE;
        Boolean hide = Boolean.FALSE;
        // A cancellable table sets step 2 when its status is 05 and step 1 otherwise. The
        // isAllowGxInvoice block runs later and can reset the step to 0.
        if ("true".equals(data.getString("isAllowQxTj"))) {
            getView().setVisible(show, new String[]{"cance_statistics"});// 撤销按钮
            if ("05".equals(data.getString("createTjbbStatus"))) {
                setStep(CURRENT_WIZARDAP, 2, "finish");
            } else {
                setStep(CURRENT_WIZARDAP, 1, "finish");
            }
        } else {
            getView().setVisible(hide, new String[]{"cance_statistics"});// 撤销按钮
        }

        if ("true".equals(data.getString("isAllowQrtj"))) {
            //时间比较，预统计报表不能确认签名
            if (checkPreStatistic(taxPeriod, updateTime)) {
                setStatisticsStatus("25");//预统计
                getView().setVisible(hide, new String[]{"confirm_statistics"});
            } else {
                getView().setVisible(show, new String[]{"confirm_statistics"});
            }
        } else {
            getView().setVisible(hide, new String[]{"confirm_statistics"});// 确认签名
        }

        // When invoices may still be selected, generation is offered again and the wizard returns
        // to step 0, overriding the step set above.
        if ("true".equals(data.getString("isAllowGxInvoice"))) {
            getView().setVisible(show, new String[]{"create_statistics"});// 生成按钮
            setStep(CURRENT_WIZARDAP, 0, "process");
            // 可以重新生成时，清除撤销时的流水号
            getView().getPageCache().remove(BATCH_NO_CANCEL_STATISTICS);
        } else {
            // 统计表不在生成中时，清除生成时的流水号
            if (!"21".equals(data.getString("createTjbbStatus"))) {
                getView().getPageCache().remove(BATCH_NO_CREATE_STATISTICS);
            }
            getView().setVisible(hide, new String[]{"create_statistics"});// 生成按钮
        }

        // 填充统计发票类型统计结果
        JSONArray statistics = data.getJSONArray("tjxx");
        if (CollectionUtils.isEmpty(statistics)) {
            statistics = data.getJSONArray("tjInfoArr");
        }
        // 清除原来的数据
        getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
        if (!CollectionUtils.isEmpty(statistics)) {
            for (int i = 0; i < statistics.size(); i++) {
                JSONObject item = statistics.getJSONObject(i);
                // 统计发票类型99过来的合计信息，不需要统计
                if ("99".equals(item.getString("invoiceType"))) {
                    continue;
                }

                int row = getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                // Invoice types are mapped through getInvoiceTypeByAwsType. Amounts and taxes go
                // through BigDecimalUtil.transDecimal, while the counts are stored as received.
                getModel().setValue("c_deduct_invoice_type",
                        InputInvoiceTypeEnum.getInvoiceTypeByAwsType(item.getString("invoiceType")), row);
                getModel().setValue("c_deduct_num", item.get("deductibleNum"), row);
                getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("deductibleAmount")),
                        row);
                getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(item.get("deductibleTax")),
                        row);
                getModel().setValue("c_undeduct_num", item.get("unDeductibleNum"), row);
                getModel().setValue("c_undeduct_invoice_amount",
                        BigDecimalUtil.transDecimal(item.get("unDeductibleAmount")), row);
                getModel().setValue("c_undeducteffectiveamount", BigDecimalUtil.transDecimal(item.get("unDeductibleTax")),
                        row);
            }
        } else {
            if (StringUtils.isNotEmpty(data.getString("tjInfo"))) {
                // Each row is code=count=amount=tax=uncount=unamount=untax. For example,
                // code=3=100.00=13.00 sets the type, a count of 3, an amount of 100.00 and a tax
                // of 13.00, and leaves the three non-deductible fields unset.
                String[] rows = data.getString("tjInfo").split(";");
                for (String row : rows) {
                    String[] cells = row.split("=");
                    int size = cells.length;
                    // 跳过类型99的合计行
                    if ("99".equals(cells[0])) {
                        continue;
                    }
                    Long invoiceTpye = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(cells[0]);
                    // Codes that getInvoiceTypeByHolytaxType cannot map, giving null or 0, are
                    // dropped instead of creating a row without a type.
                    if (invoiceTpye == null || invoiceTpye == 0L) {
                        continue;
                    }
                    int index = getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                    getModel().setValue("c_deduct_invoice_type", invoiceTpye, index);
                    if (size > 1) {
                        getModel().setValue("c_deduct_num", cells[1], index);
                    }
                    if (size > 2) {
                        getModel().setValue("c_deduct_invoice_amount", cells[2], index);
                    }
                    if (size > 3) {
                        getModel().setValue("c_deducteffectiveamount", cells[3], index);
                    }
                    if (size > 4) {
                        getModel().setValue("c_undeduct_num", cells[4], index);
                    }
                    if (size > 5) {
                        getModel().setValue("c_undeduct_invoice_amount", cells[5], index);
                    }
                    if (size > 6) {
                        getModel().setValue("c_undeducteffectiveamount", cells[6], index);
                    }
                }
            } else {
                // With no statistics of any form, the wizard stays at step 0.
                setStep(CURRENT_WIZARDAP, 0, "process");
            }

        }
    }

    /**
     * Detects a table generated within its own period. If either value is empty, the table is not
     * treated as a pre-statistic.
     */
    private boolean checkPreStatistic(String taxPeriod, String updateTime) {
        if (StringUtils.isEmpty(taxPeriod) || StringUtils.isEmpty(updateTime)) {
            return false;
        }

        // Parses with DateUtils' default pattern and compares only the year-month, so the time of
        // day does not matter.
        Date updateDate = DateUtils.stringToDate(updateTime);
        return StringUtils.equals(taxPeriod, DateUtils.format(updateDate, "yyyyMM"));
    }

    /**
     * 更新当前步骤
     *
     * @param key
     * @param step
     * @param status
     */
    private void setStep(String key, int step, String status) {
        // The wizard expects the currentStep and currentStatus keys; steps 0 to 2 are used in this
        // plugin.
        Wizard wizard = this.getControl(key);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * 获取核算组织id
     *
     * @return
     */
    private Long getCurrentOrgId() {
        // Returns null when no org is chosen; the callers pass that null on to the tax number
        // lookup or fall back to other ids.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    /**
     * 获取税务组织id
     *
     * @return
     */
    private Long getTaxOrgId() {
        // Returns null when no tax org is chosen, with the same contract as getCurrentOrgId.
        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }

    /**
     * 设置统计表状态
     *
     * @param status
     */
    private void setStatisticsStatus(String status) {
        // An empty status keeps the name blank. The raw code is stored in tjbb_status as well,
        // because exportData decides from that field.
        String statusName = "";
        if (StringUtils.isNotEmpty(status)) {
            statusName = CREATE_TJBB_STATUS.get(status);
        }

        Label labelStatus = getView().getControl("label_statistics_status");
        labelStatus.setText(String.format("统计表状态:%s", statusName));
        getModel().setValue("tjbb_status", status);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * 本方法用于记录操作信息
     *
     * @param batchNo
     * @param operateType
     */
    private void inserSelectLog(String batchNo, String operateType) {
        // Saves the log row on a pool thread that carries the request context. The org and tax
        // number are read when the task runs, not when it is scheduled.
        ThreadPools.executeOnceIncludeRequestContext("CurrentDeductStatisticsPlugin.inserSelectLog", () -> {
            DynamicObject selectLog = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
            // 获取登记纳税人税号
            String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
            selectLog.set("batch_no", batchNo);
            // 查询类型
            selectLog.set("select_type", "6");
            // 操作类型 7：生成统计表 -7：撤销统计表 8：确认抵扣统计表
            selectLog.set("operate_type", operateType);
            // 操作方式
            selectLog.set("select_opera_type", "1");
            // Prefers the accounting org id and uses the tax org id when none is set.
            selectLog.set("org", this.getCurrentOrgId() != null ? this.getCurrentOrgId() : this.getTaxOrgId());
            selectLog.set("tax_no", taxNo);
            selectLog.set("creater", RequestContext.get().getUserId());
            // 处理状态
            selectLog.set("handle_status", "1");
            selectLog.set("tenant_no", TenantUtils.getTenantNo());
            // The period comes from the cached skssq and stays null when nothing is cached.
            String skssq = DeductionConstant.getSkssq(taxNo);
            Date taxPeriod = null;
            if (StringUtils.isNotEmpty(skssq)) {
                taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
            }
            selectLog.set("tax_period", taxPeriod);
            selectLog.set("create_time", new Date());
            selectLog.set("update_time", new Date());
            // 保存本次的操作信息
            SaveServiceHelper.save(new DynamicObject[]{selectLog});

        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //触发登录并记录,要继续操作的id
        FormOperate oprate = (FormOperate) args.getSource();
        String operationKey = oprate.getOperateKey();
        // 如果需要登录验证
        if (QUERY_CURRENT_STATISTICS.equals(operationKey) || CANCE_STATISTICS.equals(operationKey) || CREATE_STATISTICS.equals(operationKey) || CONFIRM_STATISTICS.equals(operationKey)) {
            String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
            // The login always uses NewEtaxDeductService, whatever the deduction type; a failed
            // login cancels the operation before it runs.
            NewEtaxDeductService service = new NewEtaxDeductService(0L);
            //如果该税号登录不成功
            if (!service.login(taxNo, operationKey, this)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Every finished operation is routed through doOperate; keys it does not know fall through
        // to the default branch and do nothing.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);
    }

    /**
     * 操作
     *
     * @param operateKey
     */
    private void doOperate(String operateKey) {
        // 核算组织和税务组织至少需要一个
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Refuses to act when neither org is chosen, because no tax number could be resolved.
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        if (ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)) {
            this.getView().showErrorNotification("核算组织和税务组织不能同时为空");
            return;
        }
        switch (operateKey) {
            // Runs without a prompt; the other table actions below ask first or open a form.
            case QUERY_CURRENT_STATISTICS:
                // 查询当前统计表
                this.queryCurrentStatistics();
                break;
            case CANCE_STATISTICS:
                //确认是否撤销统计表
                ConfirmCallBackListener cancelConfirmListener = new ConfirmCallBackListener(CANCE_STATISTICS);
                // The listener id matches the check in confirmCallBack, which runs
                // cancelStatistics only on Yes.
                this.getView().showConfirm("确定要撤销统计表吗?", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, cancelConfirmListener, null);
                break;
            case CREATE_STATISTICS:
                //生成发票勾选统计表
                ConfirmCallBackListener createConfirmListener = new ConfirmCallBackListener(CREATE_STATISTICS);
                // Same pattern as cancel; confirmCallBack runs createStatistics on Yes.
                this.getView().showConfirm("确定要申请生成统计表吗?", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, createConfirmListener, null);
                break;
            case CONFIRM_STATISTICS:
                // 打开确认签名界面
                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>(8);
                String taxNo = DeductStatisticsService.getTaxNo(this, this.getCurrentOrgId(), getTaxOrgId());
                String dkType = DeductionConstant.getDkType(taxNo);
                customParams.put("dkType", dkType);
                showParameter.setCustomParams(customParams);
                showParameter.setFormId("rim_confirm_statistics");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, CONFIRM_STATISTICS);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case "export":
                //导出
                this.exportData();
                break;
            default:
                break;
        }
    }
}

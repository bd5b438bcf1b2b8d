/*
 * Drives a pre-selection confirmation page: it fills an entry grid with one row per organisation
 * and tax number, showing the counts and amounts of invoices already selected for deduction, for
 * non-deduction, for customs payment deduction and for passenger-transport calculation, plus an
 * estimated payable tax and rate for the period. queryReadyConfirmList builds the rows and stores
 * the matching invoice id lists in the page cache, keyed by a prefix plus the row's organisation
 * key. That cache is the state all other handlers read: hyperlink clicks on count cells open
 * invoice lists filtered by the cached ids, and the confirm toolbar item checks permission, logs
 * in once per tax number that has cached ids, then submits each cached batch through
 * ReadyDeductConfirmService. Changing the org or tax org, or pressing query, reruns the query, and
 * confirmation ends with a re-query so the grid and cache show the new state.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 预勾选确认页面
 *
 */
public class ReadyDudectSelectConfirmPlugin extends LicenseListPlugin implements HyperLinkClickListener {

    /**
     * Used only to log how many ids a hyperlink drill-down carries.
     */
    private static Log logger = LogFactory.getLog(ReadyDudectSelectConfirmPlugin.class);

    /**
     * Key of the entry grid, also used as the entry entity name whenever rows are read, cleared or
     * created.
     */
    private static final String RIM_READY_DUDECT_CONFIRM = "entryentity"; // 预勾选确认实体

    /**
     * "1" marks a row in is_selected1 as having cached ids and is also the select flag sent for
     * deduction batches; "0" is compared with a count cell's text so that a zero count opens
     * nothing.
     */
    private static final String IS_SELECTED_YES = "1";          // 是/否
    private static final String IS_SELECTED_NO = "0";

    /**
     * Page-cache key prefixes, each joined to the row's organisation key (the tax org id when no
     * accounting org is chosen, otherwise the row's org id). READY_ and CUSTOM_READY_ keys hold
     * the service's "ids" or "customIds", which confirmation submits and login checks; SELECT_ and
     * CUSTOM_SELECT_ keys hold "selectIds" or "customSelectIds", which only widen the hyperlink
     * drill-down. Values are comma-joined Long ids built by listToString.
     */
    private static final String READY_DEDUCT_CACHE = "ready_deduct_cache_";
    private static final String SELECT_DEDUCT_CACHE = "select_deduct_cache_";
    private static final String CUSTOM_READY_DEDUCT_CACHE = "custom_ready_deduct_cache_";
    private static final String CUSTOM_SELECT_DEDUCT_CACHE = "custom_select_deduct_cache_";
    private static final String READY_UNDEDUCT_CACHE = "ready_undeduct_cache_";
    private static final String SELECT_UNDEDUCT_CACHE = "select_undeduct_cache_";
    private static final String CUSTOM_READY_UNDEDUCT_CACHE = "custom_ready_undeduct_cache_";
    private static final String CUSTOM_SELECT_UNDEDUCT_CACHE = "custom_select_undeduct_cache_";
    /**
     * Holds passenger-transport ids awaiting calculation; confirmation sends them to
     * transportDeduct, and login does not look at them.
     */
    private static final String READY_CALC_CACHE = "ready_calc_cache_";
    /**
     * Target key given to the open style of the invoice lists opened by forwardInvoiceList.
     */
    private static final String KEY_DATA_FLEX = "data_flex";

    private static final String[] AUTHENTICATE_FLAG_LIST = {"1", "2", "3", "4"};


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Links the grid's hyperlink cells to hyperLinkClick, the toolbarap1 items to itemClick and
     * query_button to click; without this registration none of those handlers run.
     */
    @Override
    public void registerListener(EventObject event) {
        EntryGrid entryGrid = this.getView().getControl(RIM_READY_DUDECT_CONFIRM);
        entryGrid.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap1");
        this.addClickListeners("query_button");
    }

    /**
     * 超链接点击事件
     *
     * @param event
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row; its count fields are read as strings so a cell holding "0" can be
        // matched against IS_SELECTED_NO and skipped.
        DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(
                RIM_READY_DUDECT_CONFIRM).get(event.getRowIndex());
        // 各类已勾选数量
        String deductNum = dynamicObject.getString("selected_deduct_num");
        String unDeductNum = dynamicObject.getString("selected_undeduct_num");
        String customDeductNum = dynamicObject.getString("custom_selected_num");
        String customUnDeductNum = dynamicObject.getString("custom_undeduct_num");
        String readyCalcNum = dynamicObject.getString("ready_calc_num");
        String fieldName = event.getFieldName();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        // The row's org is used only when the header org is set: with only a tax org chosen,
        // orgid1 on each row holds the tax org id, and the cache key must then come from taxOrgId
        // instead.
        DynamicObject org = null;
        // 选了核算组织时取行上的组织
        if (this.getView().getModel().getValue("org") != null) {
            org = dynamicObject.getDynamicObject("orgid1");
        }
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long orgId = null;
        Long taxOrgId = (taxOrg == null) ? null : taxOrg.getLong("id");
        if (org != null) {
            orgId = org.getLong("id");
        }
        // Filters handed to the opened page: the first day of the period's month, the row or
        // header org id and the tax org id, each of which may be null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tax_period", DateUtils.getFirstDateOfMonth(taxPeriod));
        jsonObject.put("org", orgId);
        jsonObject.put("tax_org", taxOrgId);
        // Each count column maps to one category, and a "0" count does nothing. The two customs
        // columns pass the HGJKS code so that forwardInvoiceList reads the CUSTOM_ cache keys and
        // sets the customs captions.
        if ("selected_deduct_num".equals(fieldName) && !IS_SELECTED_NO.equals(deductNum)) {
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, null);
        } else if ("selected_undeduct_num".equals(fieldName) && !IS_SELECTED_NO.equals(unDeductNum)) {
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, null);
        } else if ("custom_selected_num".equals(fieldName) && !IS_SELECTED_NO.equals(customDeductNum)) {
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, InputInvoiceTypeEnum.HGJKS.getCode());
        } else if ("custom_undeduct_num".equals(fieldName) && !IS_SELECTED_NO.equals(customUnDeductNum)) {
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, InputInvoiceTypeEnum.HGJKS.getCode());
        } else if ("ready_calc_num".equals(fieldName) && !IS_SELECTED_NO.equals(readyCalcNum)) {
            // The passenger-transport count opens the query main form instead of a filtered list,
            // with transport_flag "1" added to the filters and invoicetype 0; the cached calc ids
            // are not passed to it.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_invoice_query_main");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("querytype", "readyselect_taxdeduction");
            customParams.put("invoicetype", 0L);
            jsonObject.put("transport_flag", "1");
            customParams.put("filters", jsonObject);
            showParameter.setShowTitle(false);
            showParameter.setCustomParams(customParams);
            showParameter.setCaption("旅客运输抵扣");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 跳转页面
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the rim_invoice list in a new main tab, restricted to the invoice ids cached for the
     * clicked row and category; invoiceType null means ordinary invoices, and the HGJKS code means
     * customs payment documents.
     */
    private void forwardInvoiceList(JSONObject jsonObject, String fieldName, Long orgId, Long taxOrgId, Long invoiceType) {
        // 发票列表
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_invoice");
        Map<String, Object> customParams = new HashMap<>(8);
        String ids = "";
        String selectIds = "";
        // Mirrors org1 in queryReadyConfirmList: with the header org cleared and tax org 42 the
        // key suffix is 42; with the header org set and row org 7 it is 7.
        Long cacheKey = orgId == null ? taxOrgId : orgId;
        // The selected_deduct_num column maps to the deduction query type, cache keys and caption;
        // any other field on this path is treated as non-deduction.
        if (invoiceType == null) {
            customParams.put("querytype", "selected_deduct_num".equals(fieldName) ? "readyselect_deduction" : "readyselect_undeduction");
            ids = "selected_deduct_num".equals(fieldName) ? (String) this.getView().getPageCache().get(READY_DEDUCT_CACHE + cacheKey) : (String) this.getView().getPageCache().get(READY_UNDEDUCT_CACHE + cacheKey);
            selectIds = "selected_deduct_num".equals(fieldName) ? (String) this.getView().getPageCache().get(SELECT_DEDUCT_CACHE + cacheKey) : (String) this.getView().getPageCache().get(SELECT_UNDEDUCT_CACHE + cacheKey);
            customParams.put("invoicetype", 0L);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            customParams.put("querytype", "custom_selected_num".equals(fieldName) ? "readyselect_deduction" : "readyselect_undeduction");
            ids = "custom_selected_num".equals(fieldName) ? (String) this.getView().getPageCache().get(CUSTOM_READY_DEDUCT_CACHE + cacheKey) : (String) this.getView().getPageCache().get(CUSTOM_READY_UNDEDUCT_CACHE + cacheKey);
            selectIds = "custom_selected_num".equals(fieldName) ? (String) this.getView().getPageCache().get(CUSTOM_SELECT_DEDUCT_CACHE + cacheKey) : (String) this.getView().getPageCache().get(CUSTOM_SELECT_UNDEDUCT_CACHE + cacheKey);
            customParams.put("invoicetype", InputInvoiceTypeEnum.HGJKS.getCode());
        }
        customParams.put("filters", jsonObject);
        // Both cached lists feed one id filter; for example ids "1,2" and selectIds "3" give id in
        // (1,2,3). When both are empty, no id filter is added. Long.parseLong throws on a
        // non-numeric entry, and the cache values here are written only by listToString.
        List<QFilter> filters = new ArrayList<>(4);
        List<Long> idlist = Lists.newArrayList();
        if (!StringUtils.isEmpty(ids)) {
            String[] split = ids.split(",");
            for (String s : split) {
                idlist.add(Long.parseLong(s));
            }
        }
        if (!StringUtils.isEmpty(selectIds)) {
            String[] split = selectIds.split(",");
            for (String s : split) {
                idlist.add(Long.parseLong(s));
            }
        }
        if (!CollectionUtils.isEmpty(idlist)) {
            QFilter filter = new QFilter("id", "in", idlist);
            filters.add(filter);
        }
        // Only the size of the id list is logged, not the ids.
        logger.info("预勾选确认穿透idlist:{}", idlist.size());
        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        if (invoiceType == null) {
            showParameter.setCaption("selected_deduct_num".equals(fieldName) ? "抵扣勾选" : "不抵扣勾选");
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            showParameter.setCaption("custom_selected_num".equals(fieldName) ? "海关缴款书抵扣勾选" : "海关缴款书不抵扣勾选");
        }
        showParameter.setListFilterParameter(listFilterParameter);
        // The list opens as a new main tab under the data_flex target key.
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 跳转页面
        this.getView().showForm(showParameter);
    }


    /**
     * Defaults the org to the request context's org and sets the tax org only when TenantUtils
     * returns a positive id; otherwise taxOrgId stays null and the query runs on the org alone.
     * The tax period is set before querying because queryReadyConfirmList reads tax_period from
     * the model.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        // Hides the exit toolbar item on this page.
        ViewUtil.hideToolbar(this, "exit");
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
        Long taxOrgId = null;
        Long taxOrgIdByOrgId = TenantUtils.getTaxOrgId(orgId);
        if (taxOrgIdByOrgId > 0) {
            taxOrgId = taxOrgIdByOrgId;
            this.getModel().setValue("taxorg", taxOrgId);
        }
        this.setTaxPeriod();
        this.queryReadyConfirmList(orgId, taxOrgId);
    }

    /**
     * 设置默认税款所属期
     */
    private void setTaxPeriod() {
        // The tax number comes from the org, falling back to the tax org (see getTaxNo); the
        // deduction type and the stored period are both looked up in DeductionConstant by that tax
        // number.
        String taxNo = getTaxNo();
        String dkType = DeductionConstant.getDkType(taxNo);
        String skssq = DeductionConstant.getSkssq(taxNo);
        // The factory may return null for a deduction type, so the call is guarded; the return
        // value of getTaxPeriod is not used here.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService != null) {
            deductService.getTaxPeriod(taxNo);
        }
        // Defaults to the first day of the current month; a non-empty stored period replaces it
        // and is parsed with the yyyyMM pattern.
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }

        // The period field can be edited only when DeductionConstant.updateSkssq allows it for
        // this tax number.
        if (DeductionConstant.updateSkssq(taxNo)) {
            this.getView().setEnable(true, "tax_period");
        } else {
            this.getView().setEnable(false, "tax_period");
        }

        this.getModel().setValue("tax_period", taxPeriod);
    }

    /**
     * On an org change the tax period is recomputed first, then taxorg is reset from the new org
     * between beginInit and endInit, so that assignment does not raise propertyChanged for taxorg
     * and start a second query; updateView pushes the silent change to the client. If the org is
     * cleared, taxorg keeps its value and the query runs by tax org alone.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        if ("org".equals(name)) {
            setTaxPeriod();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = null;
            if (org != null) {
                orgId = org.getLong("id");
                Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
                this.getModel().beginInit();
                this.getModel().setValue("taxorg", taxOrgId);
                this.getModel().endInit();
                this.getView().updateView();
            }
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            Long taxOrgId = (taxOrg == null) ? null : taxOrg.getLong("id");
            queryReadyConfirmList(orgId, taxOrgId);
        } else if ("taxorg".equals(name)) {
            // On a tax org change the period is recomputed before the query, since the query reads
            // tax_period, and the query runs with the current header org.
            setTaxPeriod();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = null;
            if (org != null) {
                orgId = org.getLong("id");
            }
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            Long taxOrgId = (taxOrg == null) ? null : taxOrg.getLong("id");
            queryReadyConfirmList(orgId, taxOrgId);
        }
    }

    /**
     * 功能区点击事件响应
     *
     * @param evt 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The tax period and org are read here for the confirm action; the export item uses
        // neither.
        String itemKey = evt.getItemKey();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        if ("select_confirm".equals(itemKey)) {
            // The permission check runs before login. login returns true only when rows exist and
            // every tax number that needs it logs in, and only then are the cached batches
            // submitted.
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SELECT_CONFIRM, "select_confirm");

            if (this.login()) {
                this.selectConfirmInvoice(orgId, taxPeriod);
            }
        } else if ("export_button".equals(itemKey)) {
            // This handler only checks permission for export.
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DERIVE, "export_button");
        }
    }

    /**
     * 按钮点击事件响应
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Re-queries the grid with the current org and tax org when query_button is pressed; other
        // clickable controls are ignored.
        Button button = (Button) evt.getSource();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long orgId = null;
        Long taxOrgId = (taxOrg == null) ? null : taxOrg.getLong("id");
        if (org != null) {
            orgId = org.getLong("id");
        }
        if (null != button && "query_button".equals(button.getKey())) {
            queryReadyConfirmList(orgId, taxOrgId);
        }
    }

    /**
     * 弹出页面关闭回调事件
     *
     * @param closedCallBackEvent 弹出页面关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After a popup whose action id starts with loginAfter returns "success", login is run
        // again for all required tax numbers, not only the one just confirmed, and confirmation
        // proceeds only if all of them succeed.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.startsWith("loginAfter") && "success".equals(closedCallBackEvent.getReturnData())) {
            if (this.login()) {
                Date taxPeriod = (Date) this.getModel().getValue("tax_period");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                Long orgId = null;
                if (org != null) {
                    orgId = org.getLong("id");
                }
                this.selectConfirmInvoice(orgId, taxPeriod);
            }
        }
    }

    /**
     * 预勾选信息查询，结果设置到界面
     *
     * @param orgId    组织
     * @param taxOrgId 税务组织
     */
    private void queryReadyConfirmList(Long orgId, Long taxOrgId) {
        // The entry rows are deleted first, so the grid is empty even when one of the early
        // returns below is taken.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        this.getModel().deleteEntryData("entryentity");
        // 核算组织和税务组织都为空, 不查询
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            this.getView().showTipNotification("核算组织和税务组织不能同时为空");
            return;
        }

        // 查询所有可勾选的组织信息
        List<Map<String, String>> businessOrgIdList = null;
        String orgFieldName = "核算组织";
        // With an accounting org, the child org list comes from TenantUtils. Without one, a single
        // map holding only taxNo is used, so in the loop businessOrgId is null, name is empty and
        // the column caption reads as tax organisation.
        if (!ObjectUtils.isEmpty(orgId)) {
            businessOrgIdList = TenantUtils.queryChildOrgList(orgId, taxOrgId);
        } else {
            businessOrgIdList = new ArrayList<>(2);
            Map<String, String> orgMap = new HashMap<>(2);
            orgMap.put("taxNo", TenantUtils.getTaxNoByOrgId(taxOrgId));
            businessOrgIdList.add(orgMap);
            orgFieldName = "税务组织";
        }

        // 动态设置组织列名称
        EntryGrid entryGrid = this.getControl(RIM_READY_DUDECT_CONFIRM);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if ("orgid1".equals(fieldKey)) {
                fieldEdit.setCaption(new LocaleString(orgFieldName));
                break;
            }
        }

        if (CollectionUtils.isEmpty(businessOrgIdList)) {
            return;
        }

        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();
        // Each map yields one grid row, and the cache entries for that row's organisation key are
        // rebuilt from the service results.
        for (Map<String, String> map : businessOrgIdList) {
            Long businessOrgId = null;
            if (!ObjectUtils.isEmpty(map.get("orgId"))) {
                businessOrgId = Long.valueOf(map.get("orgId"));
            }
            String name = MapUtils.getString(map, "name", "");
            String taxNo = map.get("taxNo");
            // An empty tax number shows a notice and stops the loop: rows already created stay,
            // and later organisations are not queried.
            if (StringUtils.isEmpty(taxNo)) {
                if (StringUtils.isNotEmpty(name)) {
                    this.getView().showTipNotification("组织[" + name + "]税号为空");
                } else {
                    this.getView().showTipNotification("组织和税号都为空");
                }
                break;
            }
            // org1 is both the org value written to the row and the suffix of every cache key for
            // that row.
            Long org1 = ObjectUtils.isEmpty(orgId) ? taxOrgId : businessOrgId;
            // 已勾选抵扣发票
            Map<String, Object> deductMap = rdcs.getDeductNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);
            // 已勾选不抵扣发票
            Map<String, Object> unDeductMap = rdcs.getUndeductNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);
            // 待计算的发票数量和金额
            Map<String, Object> calcMap = rdcs.getCalcNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);
            // 该组织(可能是税务组织)当期税额信息
            Map<String, BigDecimal> currentTaxAmount = DeductionConstant.getCurrentTaxAmount(org1, taxPeriod);
            // These stay at zero when no tax amount record exists for the organisation and period.
            BigDecimal currentSale = BigDecimal.ZERO;
            BigDecimal saleAmount = BigDecimal.ZERO;
            BigDecimal lastTaxAmount = BigDecimal.ZERO;
            if (currentTaxAmount.size() > 0) {
                currentSale = currentTaxAmount.get("sale_tax_amount");
                saleAmount = currentTaxAmount.get("sale_amount");
                lastTaxAmount = currentTaxAmount.get("surplus_tax_amount");
            }
            BigDecimal deductAmount = (BigDecimal) deductMap.get("selected_deduct_amount");
            BigDecimal calcAmount = (BigDecimal) calcMap.get("ready_calc_amount");
            // 预勾选当期缴纳税额 = 预勾选当期销售额 - 已勾选抵扣发票合计金额 - 计算后的发票合计金额 - 留抵金额
            BigDecimal readyCurrentPayamount = currentSale.subtract(deductAmount).subtract(calcAmount).subtract(lastTaxAmount);
            // Rate = payable × 100 / sale amount, to two decimals with BigDecimal rounding mode 4
            // (half up). For example, sale tax 1300, deducted 500, calc 100 and carry-over 200
            // give payable 500; with sale amount 10000 the rate is 5.00, shown as "5.00%". A
            // payable or sale amount that is not positive leaves the rate 0, shown as "0%".
            BigDecimal readyCurrentTaxrate = BigDecimal.ZERO;
            if (readyCurrentPayamount.compareTo(BigDecimal.ZERO) > 0 && saleAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal readyCurrentPayamountPer = readyCurrentPayamount.multiply(new BigDecimal("100"));
                readyCurrentTaxrate = readyCurrentPayamountPer.divide(saleAmount, 2, 4);
            }
            // A new row is appended for each organisation, and all values below are written at its
            // index.
            int row = this.getModel().createNewEntryRow(RIM_READY_DUDECT_CONFIRM);
            this.getModel().setValue("tax_no", taxNo, row);// 税号
            this.getModel().setValue("orgid1", org1, row);
            // The counts are unboxed from the service maps, so each key must be present with an
            // Integer value.
            int selected_deduct_num = (int) deductMap.get("selected_deduct_num");
            int selected_undeduct_num = (int) unDeductMap.get("selected_undeduct_num");
            int custom_selected_num = (int) deductMap.get("custom_selected_num");
            int custom_undeduct_num = (int) unDeductMap.get("custom_undeduct_num");
            // 已勾选抵扣
            this.getModel().setValue("selected_deduct_num", selected_deduct_num, row);//已勾选抵扣发票数量
            this.getModel().setValue("selected_deduct_amount", deductMap.get("selected_deduct_amount"), row);
            this.getModel().setValue("custom_selected_num", custom_selected_num, row);//已勾选抵扣海关缴款书数量
            this.getModel().setValue("custom_deduct_amount", deductMap.get("custom_selected_amount"), row);
            // 已勾选不抵扣
            this.getModel().setValue("selected_undeduct_num", selected_undeduct_num, row);//已勾选不抵扣发票数量
            this.getModel().setValue("selected_undeduct_amount", unDeductMap.get("selected_undeduct_amount"), row);
            this.getModel().setValue("custom_undeduct_num", custom_undeduct_num, row);//已勾选不抵扣海关缴款书数量
            this.getModel().setValue("custom_undeduct_amount", unDeductMap.get("custom_undeduct_amount"), row);
            // 待计算
            this.getModel().setValue("ready_calc_num", calcMap.get("ready_calc_num"), row);
            this.getModel().setValue("ready_calc_amount", calcMap.get("ready_calc_amount"), row);
            //当期预勾选信息
            this.getModel().setValue("ready_current_salesamount", currentSale, row);//预勾选当期销售额
            this.getModel().setValue("ready_current_payamount", readyCurrentPayamount, row);//预勾选当期应纳税额
            this.getModel().setValue("ready_current_taxrate", readyCurrentTaxrate.toString() + "%", row);//预勾选当期税率(%)

            // ids
            getView().getPageCache().remove(READY_DEDUCT_CACHE + org1);
            getView().getPageCache().remove(SELECT_DEDUCT_CACHE + org1);
            getView().getPageCache().remove(READY_UNDEDUCT_CACHE + org1);
            getView().getPageCache().remove(SELECT_UNDEDUCT_CACHE + org1);
            getView().getPageCache().remove(READY_CALC_CACHE + org1);

            getView().getPageCache().remove(CUSTOM_READY_DEDUCT_CACHE + org1);
            getView().getPageCache().remove(CUSTOM_SELECT_DEDUCT_CACHE + org1);
            getView().getPageCache().remove(CUSTOM_READY_UNDEDUCT_CACHE + org1);
            getView().getPageCache().remove(CUSTOM_SELECT_UNDEDUCT_CACHE + org1);

            // The row is flagged "1" when any of the deduct, customs deduct, customs non-deduct,
            // non-deduct or calc id lists is present; the select id lists do not affect the flag.
            String isSelected = IS_SELECTED_NO;
            if (!ObjectUtils.isEmpty(deductMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                getView().getPageCache().put(READY_DEDUCT_CACHE + org1, listToString((List<Long>) deductMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("selectIds"))) {
                getView().getPageCache().put(SELECT_DEDUCT_CACHE + org1, listToString((List<Long>) deductMap.get("selectIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("customIds"))) {
                isSelected = IS_SELECTED_YES;
                getView().getPageCache().put(CUSTOM_READY_DEDUCT_CACHE + org1, listToString((List<Long>) deductMap.get("customIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("customSelectIds"))) {
                getView().getPageCache().put(CUSTOM_SELECT_DEDUCT_CACHE + org1, listToString((List<Long>) deductMap.get("customSelectIds")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("customIds"))) {
                isSelected = IS_SELECTED_YES;
                getView().getPageCache().put(CUSTOM_READY_UNDEDUCT_CACHE + org1, listToString((List<Long>) unDeductMap.get("customIds")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("customSelectIds"))) {
                getView().getPageCache().put(CUSTOM_SELECT_UNDEDUCT_CACHE + org1, listToString((List<Long>) unDeductMap.get("customSelectIds")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                getView().getPageCache().put(READY_UNDEDUCT_CACHE + org1, listToString((List<Long>) unDeductMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("selectIds"))) {
                getView().getPageCache().put(SELECT_UNDEDUCT_CACHE + org1, listToString((List<Long>) unDeductMap.get("selectIds")));
            }
            if (!ObjectUtils.isEmpty(calcMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                getView().getPageCache().put(READY_CALC_CACHE + org1, listToString((List<Long>) calcMap.get("ids")));
            }

            this.getModel().setValue("is_selected1", isSelected, row);
        }
    }

    /**
     * 认证模式登录
     */
    private Boolean login() {
        // Returns false with a notice when the grid has no rows, so selectConfirmInvoice is not
        // reached through this path.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RIM_READY_DUDECT_CONFIRM);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification("没有可勾选的发票");
            return false;
        }
        Long taxOrgId = getTaxOrgId();
        Long orgId = getCurrentOrgId();
        // 按税号去重登录，避免重复登录
        Set<String> taxNoSet = new HashSet<>(8);
        entryEntity.stream().forEach(dynamicObject -> {
            // The row's cache key is built as in queryReadyConfirmList; only the READY_ and
            // CUSTOM_READY_ lists decide whether its tax number needs a login.
            Long bodyOrg = dynamicObject.getLong("orgid1.id");
            String taxNo1 = dynamicObject.getString("tax_no");
            Long org = ObjectUtils.isEmpty(orgId) ? taxOrgId : bodyOrg;
            String deductIds = this.getView().getPageCache().get(READY_DEDUCT_CACHE + org);
            String unDeductIds = this.getView().getPageCache().get(READY_UNDEDUCT_CACHE + org);
            String customDeductIds = this.getView().getPageCache().get(CUSTOM_READY_DEDUCT_CACHE + org);
            String customUnDeductIds = this.getView().getPageCache().get(CUSTOM_READY_UNDEDUCT_CACHE + org);

            if (StringUtils.isNotEmpty(deductIds) || StringUtils.isNotEmpty(unDeductIds)) {
                taxNoSet.add(taxNo1);
            }
            if (StringUtils.isNotEmpty(customDeductIds) || StringUtils.isNotEmpty(customUnDeductIds)) {
                taxNoSet.add(taxNo1);
            }
        });
        // No tax number needs a login, so true is returned; cached passenger-transport ids are
        // still submitted without any login.
        if (taxNoSet.isEmpty()) {
            return true;
        }
        // 逐个税号登录，任一失败即返回
        Iterator<String> it = taxNoSet.iterator();
        while (it.hasNext()) {
            String taxNo = it.next();
            // A new service instance is created per tax number, with selectConfirmInvoice passed
            // as the action name; the first failed login returns false, and the remaining tax
            // numbers are not tried.
            NewEtaxDeductService service = new NewEtaxDeductService(0L);
            Boolean loginResult = service.login(taxNo, "selectConfirmInvoice", this);
            if (!loginResult) {
                return false;
            }
        }

        return true;
    }


    /**
     * 选择确认
     *
     * @param orgId   组织信息
     * @param taxPeriod 时间信息
     */
    private void selectConfirmInvoice(Long orgId, Date taxPeriod) {
        // The same empty-organisation guard as the query; the grid check that follows repeats the
        // one in login for the closedCallBack path.
        Long taxOrgId = getTaxOrgId();
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            this.getView().showTipNotification("核算组织和税务组织不能同时为空");
            return;
        }
        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RIM_READY_DUDECT_CONFIRM);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification("没有可勾选的发票");
            return;
        }
        // Atomic counters and a shared StringBuilder are used because the lambda below can only
        // capture effectively final variables; the stream runs sequentially.
        AtomicInteger failSumNum = new AtomicInteger();
        AtomicInteger successSumNum = new AtomicInteger();
        StringBuilder resultMessage = new StringBuilder();

        //用于组装页面提示信息
        Map<Long, String> orgFlagMap = Maps.newHashMap();

        // For each row, the cached batches for its organisation key are submitted in a fixed
        // order: deduct, customs deduct, non-deduct, customs non-deduct, then passenger transport.
        entryEntity.stream().forEach(dynamicObject -> {
            Long bodyOrg = dynamicObject.getLong("orgid1.id");
            String orgName = dynamicObject.getString("orgid1.name");
            String taxNo = dynamicObject.getString("tax_no");
            Long org = ObjectUtils.isEmpty(orgId) ? taxOrgId : bodyOrg;
            String deductIds = this.getView().getPageCache().get(READY_DEDUCT_CACHE + org);
            String unDeductIds = this.getView().getPageCache().get(READY_UNDEDUCT_CACHE + org);
            String customDeductIds = this.getView().getPageCache().get(CUSTOM_READY_DEDUCT_CACHE + org);
            String customUnDeductIds = this.getView().getPageCache().get(CUSTOM_READY_UNDEDUCT_CACHE + org);
            // 旅客运输待计算发票
            String calcIds = this.getView().getPageCache().get(READY_CALC_CACHE + org);
            // 勾选抵扣
            if (StringUtils.isNotEmpty(deductIds)) {
                // Submits the deduction batch with flag "1". On errcode "0000" the service's own
                // success and fail counts and message lines are added; on any other code every id
                // in the batch counts as failed and the description is added.
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, deductIds, IS_SELECTED_YES, bodyOrg, null);
                if ("0000".equals(result.get("errcode"))) {
                    extracted(orgId, failSumNum, successSumNum, resultMessage, orgFlagMap, bodyOrg, orgName, result);
                } else {
                    extracted(orgId, failSumNum, resultMessage, orgFlagMap, bodyOrg, orgName, result, deductIds.split(",").length, "抵扣勾选：");
                }
            }
            //海关缴款书抵扣
            if (StringUtils.isNotEmpty(customDeductIds)) {
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, customDeductIds, IS_SELECTED_YES, bodyOrg, InputInvoiceTypeEnum.HGJKS.getCode());
                if ("0000".equals(result.get("errcode"))) {
                    extracted(orgId, failSumNum, successSumNum, resultMessage, orgFlagMap, bodyOrg, orgName, result);
                } else {
                    extracted(orgId, failSumNum, resultMessage, orgFlagMap, bodyOrg, orgName, result, customDeductIds.split(",").length, "海关缴款书抵扣勾选：");
                }
            }
            // 不抵扣
            if (StringUtils.isNotEmpty(unDeductIds)) {
                // Non-deduction batches are sent with flag "4". The success branch is written
                // inline and matches the success helper, except that its lines carry the
                // non-deduction label.
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, unDeductIds, "4", bodyOrg, null);
                if ("0000".equals(result.get("errcode"))) {
                    failSumNum.addAndGet((Integer) result.get("failNum"));
                    successSumNum.addAndGet((Integer) result.get("successNum"));
                    String undeductMessage = (String) result.get("message");
                    if (StringUtils.isNotEmpty(undeductMessage)) {
                        String s = orgFlagMap.get(bodyOrg);
                        if (null == s) {
                            orgFlagMap.put(bodyOrg, orgName);
                            String format = ResManager.loadKDString("%s :", "ReadDeductSelect_1", "imc-rim-formplugin");
                            resultMessage.append(String.format(format, orgName));
                            resultMessage.append(ViewUtil.LINE_SEPARATOR);
                        }
                        String[] msgs = undeductMessage.split(ViewUtil.LINE_SEPARATOR);
                        for (int msgIndex = 0; msgIndex < msgs.length; msgIndex++) {
                            resultMessage.append("不抵扣勾选：");
                            resultMessage.append(msgs[msgIndex]);
                            resultMessage.append(ViewUtil.LINE_SEPARATOR);
                        }
                    }
                } else {
                    extracted(orgId, failSumNum, resultMessage, orgFlagMap, bodyOrg, orgName, result, unDeductIds.split(",").length, "不抵扣勾选：");
                }
            }
            // 海关缴款书不抵扣
            if (StringUtils.isNotEmpty(customUnDeductIds)) {
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, customUnDeductIds, "4", bodyOrg, InputInvoiceTypeEnum.HGJKS.getCode());
                if ("0000".equals(result.get("errcode"))) {
                    failSumNum.addAndGet((Integer) result.get("failNum"));
                    successSumNum.addAndGet((Integer) result.get("successNum"));
                    String undeductMessage = (String) result.get("message");
                    if (StringUtils.isNotEmpty(undeductMessage)) {
                        String s = orgFlagMap.get(bodyOrg);
                        if (null == s) {
                            orgFlagMap.put(bodyOrg, orgName);
                            String format = ResManager.loadKDString("%s :", "ReadDeductSelect_1", "imc-rim-formplugin");
                            resultMessage.append(String.format(format, orgName));
                            resultMessage.append(ViewUtil.LINE_SEPARATOR);
                        }
                        String[] msgs = undeductMessage.split(ViewUtil.LINE_SEPARATOR);
                        for (int msgIndex = 0; msgIndex < msgs.length; msgIndex++) {
                            resultMessage.append("海关缴款书不抵扣勾选：");
                            resultMessage.append(msgs[msgIndex]);
                            resultMessage.append(ViewUtil.LINE_SEPARATOR);
                        }
                    }
                } else {
                    extracted(orgId, failSumNum, resultMessage, orgFlagMap, bodyOrg, orgName, result, customUnDeductIds.split(",").length, "海关缴款书不抵扣勾选：");
                }
            }
            // 旅客运输抵扣
            if (StringUtils.isNotEmpty(calcIds)) {
                // The comma-joined calc ids are parsed back into Longs for transportDeduct.
                List<Long> idList = Lists.newArrayList();
                String[] ids = calcIds.split(",");
                for (String id : ids) {
                    idList.add(Long.valueOf(id));
                }
                // On errcode "0000" every id in the batch counts as a success, since no per-id
                // counts are read; otherwise all of them count as failed.
                JSONObject result = rdcs.transportDeduct(idList, IS_SELECTED_YES, taxPeriod);
                if ("0000".equals(result.get("errcode"))) {
                    successSumNum.addAndGet(idList.size());
                } else {
                    extracted(orgId, failSumNum, resultMessage, orgFlagMap, bodyOrg, orgName, result, idList.size(), "旅客运输抵扣：");
                }
            }
        });

        // With no failures, a single success notice shows the total count; otherwise the message
        // is split into lines, and a single line is shown as a tip.
        if (failSumNum.get() == 0) {
            this.getView().showSuccessNotification(String.format("操作成功:发票勾选确认成功%s份", successSumNum));
        } else {
            String[] messages = resultMessage.toString().split(ViewUtil.LINE_SEPARATOR);
            if (messages.length == 1) {
                this.getView().showTipNotification(resultMessage.toString());
            } else {
                // With several lines, each becomes a warning entry in an operation result dialog
                // titled for pre-selection confirmation.
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage("");

                for (String msg : messages) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Warning);
                    errorInfo.setMessage(msg);
                    errorInfo.setTitle("预勾选确认");
                    operationResult.addErrorInfo(errorInfo);
                }
                // 成功条数
                operationResult.setShowMessage(false);
                operationResult.setBillCount(successSumNum.get() + failSumNum.get());
                // The success pk list is filled with 0 up to successSumNum − 1 so that the
                // dialog's success count matches; for example, 3 successes and 2 failures give
                // bill count 5 and pks [0, 1, 2].
                List<Object> successPkIds = new ArrayList<>(2);
                for (int i = 0; i < successSumNum.get(); i++) {
                    successPkIds.add(i);
                }
                operationResult.setSuccessPkIds(successPkIds);
                this.getView().showOperationResult(operationResult, "发票勾选确认");
            }

        }

        // Re-querying rebuilds the rows and cache, so ids just confirmed no longer appear.
        this.queryReadyConfirmList(orgId, taxOrgId);
    }

    /**
     * Handles a batch whose errcode is not "0000": it writes the organisation's header line once,
     * tracked through orgFlagMap, counts every id in the batch as failed and appends the prefix
     * with the description. No line separator is added after it, so the next text appended
     * continues on the same line.
     */
    private void extracted(Long orgId, AtomicInteger failSumNum, StringBuilder resultMessage, Map<Long, String> orgFlagMap, Long bodyOrg, String orgName, JSONObject result, int length, String prefix) {
        String s = orgFlagMap.get(bodyOrg);
        if (null == s) {
            orgFlagMap.put(bodyOrg, orgName);
            String format = ResManager.loadKDString("%s :", "ReadDeductSelect_1", "imc-rim-formplugin");
            resultMessage.append(String.format(format, orgName));
            resultMessage.append(ViewUtil.LINE_SEPARATOR);
        }
        failSumNum.addAndGet(length);
        String deductMessage = (String) result.get("description");
        resultMessage.append(prefix);
        resultMessage.append(deductMessage);
    }

    /**
     * Handles a batch with errcode "0000": it adds the service's fail and success counts and, when
     * there is a message, writes the organisation header once and prefixes each message line. The
     * prefix is always the deduction label, including when it is called for customs deduction.
     */
    private void extracted(Long orgId, AtomicInteger failSumNum, AtomicInteger successSumNum, StringBuilder resultMessage, Map<Long, String> orgFlagMap, Long bodyOrg, String orgName, JSONObject result) {
        failSumNum.addAndGet((Integer) result.get("failNum"));
        successSumNum.addAndGet((Integer) result.get("successNum"));
        String deductMessage = (String) result.get("message");
        if (StringUtils.isNotEmpty(deductMessage)) {
            String s = orgFlagMap.get(bodyOrg);
            if (null == s) {
                orgFlagMap.put(bodyOrg, orgName);
                String format = ResManager.loadKDString("%s :", "ReadDeductSelect_1", "imc-rim-formplugin");
                resultMessage.append(String.format(format, orgName));
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
            String[] msgs = deductMessage.split(ViewUtil.LINE_SEPARATOR);
            for (int i = 0; i < msgs.length; i++) {
                resultMessage.append("抵扣勾选：");
                resultMessage.append(msgs[i]);
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
        }
    }


    /**
     * list转string
     *
     * @param list 列表
     * @return 字符串
     */
    private String listToString(List<Long> list) {
        // Joins ids with commas and no leading separator; for example [11, 22, 33] gives
        // "11,22,33", and an empty list gives "".
        StringBuilder sb = new StringBuilder(2);
        boolean flag = false;
        for (Long id : list) {
            if (flag) {
                sb.append(',');
            } else {
                flag = true;
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * 获取核算组织
     *
     * @return 核算组织
     */
    private Long getCurrentOrgId() {
        // Returns the header org id, or null when no org is chosen.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    /**
     * 获取税务组织
     *
     * @return 税务组织
     */
    private Long getTaxOrgId() {
        // Returns the header tax org id, or null when no tax org is chosen.
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxOrgId = null;
        if (taxorg != null) {
            taxOrgId = taxorg.getLong("id");
        }
        return taxOrgId;
    }

    /**
     * 获取税号(从组织获取,获取不到从税务组织获取)
     *
     * @return 税号
     */
    private String getTaxNo() {
        // Looks up the tax number by org first, then by tax org when that is empty; the result is
        // "" when neither is set.
        Long orgId = getCurrentOrgId();
        Long taxOrgId = getTaxOrgId();
        String taxNo = "";
        if (orgId != null) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (StringUtils.isEmpty(taxNo) && (taxOrgId != null)) {
            taxNo = TenantUtils.getTaxNoByTaxOrgId(taxOrgId);
        }
        return taxNo;
    }
}

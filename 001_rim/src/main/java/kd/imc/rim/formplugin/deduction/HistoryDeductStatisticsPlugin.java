/*
 * Drives a form that queries the deduction statistics for one past tax period and shows them in
 * two grids: per-invoice-type totals and per-invoice detail. The query operation first needs a
 * login through NewEtaxDeductService in beforeDoOperation; if that returns false the operation is
 * cancelled. closedCallBack re-runs the operation when an action id prefixed "loginAfter" comes
 * back with "success". afterDoOperation and closedCallBack both route through doOperate, which
 * validates the period and orgs before querying. A successful query with invoices caches the raw
 * response in the page cache, and the export operation reads only that cache, so export needs a
 * prior successful query.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 历史统计表
 */
public class HistoryDeductStatisticsPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {


   /**
    * Key of the per-invoice-type statistics grid; its rows are deleted and rebuilt on every query,
    * and exportData sends its current rows.
    */
   private static final String  HISTORY_STATISTICSE_NTRYENTITY = "entryentity_his"; // 统计
    /**
     * Key of the invoice detail grid, which gets one row per returned invoice.
     */
    private static final String HISTORY_INVOICES_NTRYENTITY = "entryentity_his_invoice"; // 发票明细

    /**
     * Also compared against the operation key in doOperate to trigger the export.
     */
    private static final String HISTORY_EXPORT_NTRYENTITY = "export_history_entry"; //导出

    /**
     * Page cache key for the full query response as a JSON string. It is removed at the start of
     * each query and set only when invoices come back, so exportData sees it only after such a
     * query.
     */
    private static final String HISTORY_INVOICES_CACHE= "invoices"; //缓存


    /**
     * 查询历史抵扣统计表
     */
    public static final String QUERY_HISTORY_STATISTICS = "query_history_statistics";

    @Override
    public void registerListener(EventObject e) {

        //加载查询按钮点击事件
        addItemClickListeners("toolbarap1");
        // Registering here lets beforeF7Select receive selection events for the org field.
        BasedataEdit base = this.getView().getControl("org");
        //  注册F7选择事件
        base.addBeforeF7SelectListener(this);

    }

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认值设置为当前查看组织
        getModel().setValue("org", RequestContext.get().getOrgId());
        // Runs after org is set so the taxpayer labels reflect the default org.
        setCompanyInfo();
        // 查询历史统计表默认值设置为当前日期的上个月
        Calendar calendar = Calendar.getInstance();
        // Setting the day to 1 before going back a month makes the default the first day of the
        // previous month, e.g. the 31st of a month becomes the 1st of that month and then the 1st
        // of the month before; the time of day is kept.
        calendar.set(Calendar.DAY_OF_MONTH,1);
        calendar.add(Calendar.MONTH,-1);
        getModel().setValue("his_tax_period", calendar.getTime());

    }

    private void setCompanyInfo() {
        Label labelHistoryName = this.getView().getControl("label_his_name");
        // Name and tax number are resolved from both org and taxorg, and either id may be null.
        labelHistoryName.setText(String.format("纳税人名称:%s", DeductStatisticsService.getCompanyName(this,getCurrentOrgId(),getTaxOrgId())));
        Label labelHistoryTaxNo = this.getView().getControl("label_his_taxno");
        labelHistoryTaxNo.setText(String.format("纳税人识别号:%s",DeductStatisticsService.getTaxNo(this,getCurrentOrgId(),getTaxOrgId())));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String fieldKey = e.getProperty().getName();
        // A change to either org field refreshes the taxpayer labels so they match the org that
        // queries will use.
        if("org".equals(fieldKey) ||   "taxorg".equals(fieldKey)){
            setCompanyInfo();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }





    /**
     * Clears the previous results, calls the deduction service for the period and fills both grids
     * from the response. It also may save the returned invoices.
     */
    private void queryHistoryStatistics(Date tax_period) {

        // The label and the service call use a month-level "yyyy-MM" string.
        String taxPeriod = DateUtils.format(tax_period,"yyyy-MM");
        Label label = this.getView().getControl("label_his_period");
        label.setText(String.format("当前属期:%s", taxPeriod));

        // Both grids, the update time and the cache are reset before the call, so a failed query
        // leaves nothing stale for display or export.
        getModel().deleteEntryData(HISTORY_STATISTICSE_NTRYENTITY);

        getModel().deleteEntryData(HISTORY_INVOICES_NTRYENTITY);

        getModel().setValue("updatetime", null);
        getPageCache().remove(HISTORY_INVOICES_CACHE);


        // The tax number selects dkType, and dkType selects which DeductService implementation the
        // factory returns.
        String taxNo = DeductStatisticsService.getTaxNo(this,getCurrentOrgId(),getTaxOrgId());
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(),this);
        JSONObject queryJson =null;
        // dkType "4" calls the overload with an extra true argument; every other type uses the
        // two-argument form.
        if("4".equals(dkType)){
            queryJson = deductService.queryHistoryStatistics(taxNo, taxPeriod, true);
        }else{
            queryJson = deductService.queryHistoryStatistics(taxNo, taxPeriod);
        }

        Label label3 = this.getView().getControl("label_his_invoicenum");
        // On failure queryJson may be null, which the else branch checks.
        if ( ResultContant.isSuccess( queryJson)) {
            JSONArray invoices = queryJson.getJSONArray("data");
            // "tjxx" carries totals computed by the service; when it is empty the totals built
            // locally into statisticMap are used instead.
            JSONArray statistics = queryJson.getJSONArray("tjxx");

            // Accumulated once per invoice in the loop below, and read only when the response has
            // no "tjxx" rows.
            Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();

            if(!CollectionUtils.isEmpty(invoices)){
                // 设置共几张发票
                label3.setText(String.format("共%s张发票",invoices.size()+""));

                // 缓存源报文，后续导出使用
                getPageCache().put(HISTORY_INVOICES_CACHE, queryJson.toJSONString());

                // 选择时间，历史统计表的更新时间统一以第一张选择时间为准
                String updateTime = invoices.getJSONObject(0).getString("selectAuthenticateTime");
                // The update time is taken from the first invoice only, preferring
                // selectAuthenticateTime and falling back to selectTime.
                if(StringUtils.isEmpty(updateTime)){
                     updateTime = invoices.getJSONObject(0).getString("selectTime");
                }
                // If both are empty, updatetime stays null from the reset above.
                if(StringUtils.isNotEmpty(updateTime)){
                     getModel().setValue("updatetime",DateUtils.stringToDate(updateTime));
                }
                // 设置更新日期
                Label label4 = this.getView().getControl("label_his_updatetime");
                label4.setText(String.format("统计表更新时间:%s",updateTime));


                // 历史购进发票保存
                // 保存参数
                Long orgId = getCurrentOrgId();
                // When only taxorg is filled, the save falls back to the context org.
                if(null == orgId){
                    orgId = RequestContext.get().getOrgId();
                }
                String userId = RequestContext.get().getUserId();
                DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();

                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject item = invoices.getJSONObject(i);


                    // Maps the response's type code to the internal type; the same value feeds the
                    // statistic map and the detail grid.
                    Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(item.getString("invoiceType"));
                    StatisticService.getStatictMapData(statisticMap, item, invoiceType);

                    // 设置发票明细
                    int row = this.getModel().createNewEntryRow(HISTORY_INVOICES_NTRYENTITY);
                    this.getModel().setValue("invoice_type", invoiceType  , row);
                    this.getModel().setValue("invoice_code", item.getString("invoiceCode") , row);
                    this.getModel().setValue("invoice_no", item.getString("invoiceNo") , row);
                    this.getModel().setValue("invoice_date", item.get("invoiceDate") , row);
                    this.getModel().setValue("saler_name", item.get("salerName") , row);
                    this.getModel().setValue("invoice_amount",  item.get("invoiceAmount") , row);

                    this.getModel().setValue("effective_tax_amount", item.get("effectiveTaxAmount") , row);
                    this.getModel().setValue("invoice_status", item.get("invoiceStatus") , row);
                    this.getModel().setValue("select_time", item.get("selectTime") , row);

                    this.getModel().setValue("manage_status", item.get("manageStatus") , row);

                    // 2是不可抵扣发票，不可抵扣时需查看且把不可抵扣原因带上
                    String deductionPurpose = item.getString("deductionPurpose");
                    this.getModel().setValue("deduction_purpose", deductionPurpose , row);
                    // The not-deductible type is filled only for purpose "2" and stays blank
                    // otherwise.
                    if("2".equals(deductionPurpose)){
                        this.getModel().setValue("not_deductible_type", item.get("notDeductibleType") , row);
                    }



                    // Normalizes to two values: "0" stays "0", and anything else, including null
                    // or "2", becomes "1".
                    String  authenticateFlag = item.getString("authenticateFlag");
                    // 0为未认证 其他已认证
                    if("0".equals(authenticateFlag)){
                        authenticateFlag = "0";
                    }else{
                        authenticateFlag = "1";
                    }
                    this.getModel().setValue("authenticate_flag", authenticateFlag , row);

                }



                // Saves unless the response carries saveFlag "0"; a missing saveFlag still saves.
                // It runs once for the whole list after the grid is filled.
                if(!"0".equals(queryJson.getString("saveFlag"))){
                    // 历史购进发票保存
                    deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, userId);
                }

            }else{
                label3.setText(String.format("共%s张发票","0"));
            }


            // Service-provided totals take precedence over the local statisticMap.
            if(!CollectionUtils.isEmpty(statistics)){
                for (int i = 0; i < statistics.size(); i++) {
                    JSONObject item = statistics.getJSONObject(i);

                    // Rows with invoiceType "99" never get a grid row.
                    if("99".equals(item.getString("invoiceType"))){
                        continue;
                    }

                    int row = this.getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);
                    this.getModel().setValue("c_deduct_invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(item.getString("invoiceType")) , row);
                    this.getModel().setValue("c_deduct_num", item.get("deductibleNum") , row);
                    // Amounts and taxes go through transDecimal, while counts are set as received.
                    this.getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("deductibleAmount")) , row);
                    this.getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(item.get("deductibleTax")) , row);

                    this.getModel().setValue("c_undeduct_num", item.get("unDeductibleNum") , row);
                    this.getModel().setValue("c_undeduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("unDeductibleAmount")) , row);
                    this.getModel().setValue("c_undeducteffectiveamount", BigDecimalUtil.transDecimal(item.get("unDeductibleTax")) , row);

                }

            }else{
                // Fallback: one row per map key, with the key written directly as the invoice
                // type; row order follows the map's iteration order.
                for (Map.Entry<String, JSONObject> entry : statisticMap.entrySet()) {
                    JSONObject itemJson = entry.getValue();

                    int row = this.getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);
                    this.getModel().setValue("c_deduct_invoice_type", entry.getKey() , row);
                    this.getModel().setValue("c_deduct_num", itemJson.get("deduct_num") , row);
                    this.getModel().setValue("c_deduct_invoice_amount", itemJson.get("deduct_invoice_amount") , row);
                    this.getModel().setValue("c_deducteffectiveamount", itemJson.get("deduct_effective_amount") , row);

                    this.getModel().setValue("c_undeduct_num", itemJson.get("undeduct_num") , row);
                    this.getModel().setValue("c_undeduct_invoice_amount", itemJson.get("undeduct_invoice_amount") , row);
                    this.getModel().setValue("c_undeducteffectiveamount", itemJson.get("undeduct_effective_amount"), row);

                }

            }



        } else {
            // A null response shows nothing further. A non-null failure resets the count to 0 and
            // shows the service description.
            if(null != queryJson){
                label3.setText(String.format("共%s张发票","0"));
                this.getView().showTipNotification("查询统计表失败:" +  queryJson.getString("description"));
            }

        }


    }



    /**
     * Returns null when the org field is empty; callers that need an id fall back to the context
     * org.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();
        // The action id is "loginAfter" followed by the operation key, e.g.
        // "loginAfterquery_history_statistics" yields "query_history_statistics" after the
        // replace. Only a "success" return re-runs it.
        if (actionId != null && actionId.indexOf("loginAfter") == 0) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                doOperate(actionId.replace("loginAfter", ""));
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the query operation needs a login; the export key passes through untouched.
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (QUERY_HISTORY_STATISTICS.equals(operationKey)) {
            String taxNo = DeductStatisticsService.getTaxNo(this, getCurrentOrgId(),getTaxOrgId());
            NewEtaxDeductService service = new  NewEtaxDeductService(0L);
            // A false login result cancels the operation.
            if (!service.login(taxNo, operationKey,this)) {
                args.setCancel(true);
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // Called for every operation key; doOperate ignores keys it does not recognise.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);

    }

    private void doOperate(String operateKey) {
        if(QUERY_HISTORY_STATISTICS.equals(operateKey)){

            // The finally block hides the loading indicator on every exit, including the
            // validation returns below and exceptions from the query.
            try{
                this.getView().showLoading(new LocaleString("查询中"));
                Date tax_period = (Date) this.getModel().getValue("his_tax_period");
                if(null == tax_period){
                    this.getView().showErrorNotification("税控所属期不能为空");
                    return;
                }
                DynamicObject org =(DynamicObject)this.getModel().getValue("org");
                DynamicObject taxorg =(DynamicObject)this.getModel().getValue("taxorg");
                // An error is raised only when both are empty; either org alone is enough because
                // the tax number is resolved from both.
                if(ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)){
                    this.getView().showErrorNotification("核算组织和税务组织不能同时为空");
                    return;
                }
                queryHistoryStatistics(tax_period);
            } finally {
                this.getView().hideLoading();
            }

        }else if(HISTORY_EXPORT_NTRYENTITY.equals(operateKey)){
            exportData();

        }

    }

    /**
     * Exports the statistics grid together with the cached response; the cache must come from a
     * query that returned invoices.
     */
    private void exportData() {
        DynamicObjectCollection entryEntity =  this.getModel().getEntryEntity(HISTORY_STATISTICSE_NTRYENTITY);
        Date updateTime = (Date)getModel().getValue("updatetime");
        Long orgId = getCurrentOrgId();
        // Same fallback as in the query: an empty org field uses the context org.
        if(null == orgId){
            orgId = RequestContext.get().getOrgId();
        }
        String companyName = DeductStatisticsService.getCompanyName(this,getCurrentOrgId(),getTaxOrgId());
        String taxNo = DeductStatisticsService.getTaxNo(this,getCurrentOrgId(), getTaxOrgId());

        String taxperiod = "";
        Date tax_period = (Date) getModel().getValue("his_tax_period");
        if (null != tax_period) {
            // The export uses "yyyyMM" with no separator, unlike the "yyyy-MM" used for the query.
            taxperiod = DateUtils.format(tax_period, "yyyyMM");
        }
        String invoiceCache = getPageCache().get(HISTORY_INVOICES_CACHE);
        // An empty cache means no query has returned invoices since the last reset, so nothing is
        // exported.
        if(StringUtils.isEmpty(invoiceCache)){
            getView().showTipNotification("暂无统计数据");
            return;
        }
        JSONObject queryJson = JSONObject.parseObject(invoiceCache);
        // saveFlag "0" is set on the freshly parsed object, so the cached string itself is
        // unchanged.
        queryJson.put("saveFlag","0");
       JSONObject result=  DeductStatisticsService.exportData(entryEntity, queryJson, orgId, taxNo, companyName, updateTime, "历史属期抵扣发票统计表", taxperiod);
        if(ResultContant.isSuccess(result)){
            String urls =result.getString("data");
            // A success result with no URL is still reported as a failed export, shown for 5000
            // ms.
            if(StringUtils.isEmpty(urls)){
                this.getView().showTipNotification("导出Excel失败，请稍后再试。",5000);
            }else{
                this.getView().openUrl(urls);
            }
        }else{
            this.getView().showTipNotification(result.getString("description"),5000);
        }
    }

}

/*
 * Drives the filter form of an input-invoice statistics report: the user ticks up to three
 * statistic dimensions (fields ending in "_check"), and the order of ticking is kept as a
 * comma-joined string in the page cache under the page id plus "checkSeqList". Property-change and
 * scheme-load events update that list through changeCheck and refresh the "n/3" label. verifyQuery
 * refuses a query while the list is empty. beforeQuery turns the list into a dimension-to-index
 * JSON under "customParam" and adds org permission filters. Clicking a hyperlink in the result
 * list opens a modal detail form carrying the row, the dimensions, the filters and the permission
 * data.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.imc.rim.common.license.LicenseReportPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.formplugin.report.rptinput.constant.RptInputConstant;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * 进项发票综合统计
 */
public class RptInputPlugin extends LicenseReportPlugin implements HyperLinkClickListener {


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for hyperlink clicks in the "reportlistap" list, so hyperLinkClick
        // below receives them.
        ReportList reportList = getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The selection cache key is prefixed with the page id, so each open page keeps its own
        // dimension order; removing it starts a new form with nothing ticked, matching the 0/3
        // label set below.
        String pageId = getView().getPageId();
        //清空已选统计维度
        getView().getPageCache().remove(pageId + "checkSeqList");

        Label label = getControl("labelap1");

        label.setText("已选择 0/3 个维度");

        //设置默认查询时间
        initDefaultValue();
    }

    /**
     * 设置排序和过滤字段
     *
     * @param allColumns
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        //过滤结果字段简单，全部设置为支持过滤和排序
        for (SortAndFilterEvent sortAndFilter : allColumns) {
            // Every column passed in is made filterable and sortable, after the base class has
            // applied its own settings.
            sortAndFilter.setFilter(true);
            sortAndFilter.setSort(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //处理统计维度
        String name = e.getProperty().getName();

        // Only the dimension checkboxes are handled; any other field change returns without
        // touching the cache or the label.
        if (!name.endsWith("_check")) {
            return;
        }

        Boolean checkBoxValue = (Boolean) getModel().getValue(name);

        // changeCheck may untick other dimensions and rewrites the cached list, so the count is
        // read back from the cache afterwards rather than derived from this one change.
        changeCheck(name, checkBoxValue);

        //重新计算选择个数
        String pageId =  this.getView().getPageId();
        String checkSeqListStr = (String) this.getView().getPageCache().get(pageId + "checkSeqList");
        // A missing or empty cache string gives a count of 0; otherwise the count is the number of
        // comma-separated names, e.g. "saler_check,tax_check" shows 已选择 2/3.
        List<String> checkSeqList = StringUtils.isEmpty(checkSeqListStr) ? Collections.emptyList() : Arrays.asList(checkSeqListStr.split(","));
        Label label = getControl("labelap1");
        label.setText("已选择 " + checkSeqList.size() + "/3 个维度");


    }

    /**
     * 初始化默认查询时间，近三个月到当前
     *
     */

    private void initDefaultValue() {

        // The start date comes from DateUtils applied to the current date, and the end date is the
        // current moment.
        Date threeMonthAgo = DateUtils.getFirstDateOfThreeMonth(new Date());

        this.getModel().setValue("create_time_startdate", threeMonthAgo);

        this.getModel().setValue("create_time_enddate", new Date());

    }

    /**
     * Keeps the selection rules: at most three dimensions, unit price chosen alone, and goods_name
     * shown only for tax rate or unit price. The list is read from the cache, changed, and written
     * back at the end, with names in the order they were ticked.
     */
    private void changeCheck(String name, Boolean checkBoxValue){
        //记录选择顺序，超过3个则取消前面选择的

        String pageId =  this.getView().getPageId();
        String checkSeqListStr = (String) this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Lists.newArrayList();
        if(StringUtils.isNotEmpty(checkSeqListStr)) {
            String[] split = checkSeqListStr.split(",");
            for (String s : split) {
                checkSeqList.add(s);
            }
        }


        // Touching the unit price box while anything is selected, whether ticking or unticking it,
        // unticks every listed dimension and empties the list.
        if(StringUtils.equals(name, RptInputConstant.UNITPRICE_CHECK) && checkSeqList.size() > 0){
            //复制
            List<String> copyList = new ArrayList<>(Arrays.asList(new String[checkSeqList.size()]));
            Collections.copy(copyList, checkSeqList);
            copyList.stream().forEach( i-> this.getModel().setValue(i, false));
            checkSeqList.clear();
        }

        if(checkBoxValue){

            //单价维度不与其他维度同时选择
            if( checkSeqList.size() == 1 && checkSeqList.contains(RptInputConstant.UNITPRICE_CHECK) ){
                this.getModel().setValue(RptInputConstant.UNITPRICE_CHECK, false);
                checkSeqList.clear();
            }
            // With three already chosen, the oldest is dropped before the new one is added:
            // [saler_check, buyer_check, tax_check] plus invoicedate_check becomes [buyer_check,
            // tax_check, invoicedate_check].
            if (checkSeqList.size() > 2) {
                String checkName = checkSeqList.get(0);
                this.getModel().setValue(checkName, false);
                checkSeqList.remove(checkName);
            }

            checkSeqList.add(name);

        } else {
            // Unticking removes the name if it is present; a name not in the list leaves the list
            // unchanged.
            if (checkSeqList.contains(name)) {
                checkSeqList.remove(name);
            }
        }

        //控制录入的字段是否显示

        //商品相关的字段显示
        if(checkSeqList.contains("tax_check") || checkSeqList.contains("unitprice_check")){

            this.getView().setVisible(Boolean.TRUE, new String[]{"goods_name"});

        } else {
            // Hiding goods_name also empties it, so its value is blank whenever the field is not
            // shown.
            this.getModel().setValue("goods_name", "");
            this.getView().setVisible(Boolean.FALSE, new String[]{"goods_name"});
        }

        // An empty list is stored as an empty string, which every reader here treats as no
        // selection.
        this.getView().getPageCache().put(pageId + "checkSeqList", checkSeqList.stream().collect(Collectors.joining(",")));

    }

    /**
     * 加载并显示方案时
     *
     * @param scheme 方案对象
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // Every property of the scheme is copied into the model, and each ticked dimension is
        // replayed through changeCheck in property order, so the three-item limit and the unit
        // price rule apply to loaded schemes as well. The cast assumes each "_check" value is a
        // non-null Boolean.
        DataEntityPropertyCollection properties = scheme.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            Object val = scheme.get(prop.getName());
            this.getModel().setValue(prop.getName(), val);

            if (prop.getName().endsWith("_check") && (boolean)val) {
                changeCheck(prop.getName(), (boolean)val);
            }
        }

        //重新计算选择个数
        String pageId =  this.getView().getPageId();
        String checkSeqListStr = (String) this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = StringUtils.isEmpty(checkSeqListStr) ? Collections.emptyList() : Arrays.asList(checkSeqListStr.split(","));
        Label label = getControl("labelap1");
        label.setText("已选择 " + checkSeqList.size() + "/3 个维度");

        // Refreshes the form after the setValue calls and the label change above.
        getView().updateView();
    }

    /**
     * 查询前调用
     *
     * @param queryParam 查询参数
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // After the base handling, any sort order is cleared, and the user's saved grid settings
        // for this report list are deleted, keyed by the formId custom parameter plus
        // "_reportlistap_gridConfig".
        super.beforeQuery(queryParam);

        //重置orderBy
        queryParam.setSortInfo("");

        //清空个性化setting
        String formId = (String)getView().getFormShowParameter().getCustomParams().get("formId");
        String configKey = formId + "_reportlistap_gridConfig";
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);

        String pageId =  this.getView().getPageId();
        String checkSeqListStr = (String) this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(checkSeqListStr.split(","));

        // Each selected dimension maps to its position as a string, e.g. buyer_check then
        // tax_check gives {"buyer_check":"0","tax_check":"1"}, stored in the page cache under
        // "customParam". When the list is empty, positions come instead from the ticked "_check"
        // items of the view's current filter, in filter order.
        JSONObject checkSeqMap = new JSONObject();
        if(checkSeqList.size() == 0){

            ReportQueryParam queryParam1 = this.getView().getQueryParam();
            List<FilterItemInfo> filterItems = queryParam1.getFilter().getFilterItems();

            List<FilterItemInfo> checkList = filterItems.stream().filter(f -> f.getPropName().endsWith("_check") && Boolean.TRUE.equals(f.getValue()))
                    .collect(Collectors.toList());

            for (int i = 0; i < checkList.size(); i++) {
                checkSeqMap.put(checkList.get(i).getPropName(), String.valueOf(i));
            }

        } else {

            //维度按选择顺序追加上序号
            for (int i = 0; i < checkSeqList.size(); i++) {
                checkSeqMap.put(checkSeqList.get(i), String.valueOf(i));
            }
        }
        this.getPageCache().put("customParam", checkSeqMap.toJSONString());

        // Users without all-org permission get the query's QFilters replaced by a single org
        // filter: an "in" over their permitted orgs, or, when they have none, an equality on a
        // fixed org value. Users with all-org permission keep the filters unchanged.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_rpt_input", "47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        if(!isAdmin){
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            List<QFilter> filters = Lists.newArrayList();
            if(!CollectionUtils.isEmpty(hasPermOrgs)){
                QFilter q =new QFilter("org", "in", hasPermOrgs);

                filters.add(q);

            } else {
                QFilter q =new QFilter("org", "=", "-100");
                filters.add(q);
            }
            queryParam.getFilter().setQFilters(filters);
        }

    }

    /**
     * 查询前校验
     *
     * @param queryParam 查询参数
     * @return true表示校验通过，否则不通过
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();

        String pageId =  this.getView().getPageId();
        String checkSeqListStr = (String) this.getView().getPageCache().get(pageId + "checkSeqList");

        //未选择维度
        if(StringUtils.isEmpty(checkSeqListStr)){
            // With no dimension cached, the user is warned, every "_check" filter item is reset to
            // false and the query is refused; any non-empty selection passes.
            this.getView().showTipNotification("请选择统计维度");

            filterItems.stream().filter(f -> f.getPropName().endsWith("_check"))
                    .forEach( f -> f.setValue(false));
            return false;

        }

        return true;
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // The clicked row becomes the custom parameter map for the detail form, and the selected
        // dimensions, filter values, admin flag and current QFilters are added to it.
        Map<String, Object> customParams = DynamicObjectUtil.dynamicObject2Map(rowData);

        //选择的维度
        String pageId =  this.getView().getPageId();
        String checkSeqListStr = (String) this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(checkSeqListStr.split(","));

        customParams.put("checkSeqList", checkSeqList);

        ReportQueryParam queryParam = this.getView().getQueryParam();
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();

        //其他维度的查询条件补充进去
        for (FilterItemInfo f : filterItems) {

            // A filter value is passed under its name plus "_query" only when the row has no value
            // for that field, so fields the row already fills are sent with the row's own value.
            if(ObjectUtils.isEmpty(customParams.get(f.getPropName()))){
                customParams.put(f.getPropName() + "_query", f.getValue());
            }
        }

        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_rpt_input", "47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        customParams.put("isAdmin", isAdmin);

        // These are the QFilters currently held by the view's query parameters, so the detail form
        // receives the same org restriction the list query used.
        List<QFilter> authList = queryParam.getFilter().getQFilters();
        customParams.put("authList", authList);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);

        showParameter.setCustomParams(customParams);

        // The detail form rim_rpt_detail_main opens as a modal dialog with a visible title.
        showParameter.setFormId("rim_rpt_detail_main");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);//弹窗
        showParameter.setCaption("发票详情");

        this.getView().showForm(showParameter);


    }

}

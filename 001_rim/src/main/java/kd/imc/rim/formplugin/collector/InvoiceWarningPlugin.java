/*
 * Backs an invoice-warning dashboard that sums pre-computed warning figures from
 * rim_inv_warning_data for the selected organizations. It shows ten counts as a bar chart and ten
 * counts and amounts as summary cards. Creating the form, switching tabs and the query button all
 * call showData. showData stores the current period ("0" monthly, "1" all) in the page cache, and
 * showWarningList reads it from there when a card or bar opens the modal detail list. The selected
 * tab is also kept in the page cache under "currentTab".
 */
package kd.imc.rim.formplugin.collector;

import java.math.BigDecimal;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceWarningPlugin extends LicenseFormPlugin implements TabSelectListener {
	private static final String TOP_TOOL_BARAP = "toolbarap1";
	private static final String CHART_TOOL_BARAP = "toolbarap";
	private static final String RIM_INV_WARNING_TABLE = "rim_inv_warning_data";
	/**
	 * Period code for the chart query: "0" for the monthly tab, "1" for the all tab; showData
	 * mirrors it into the page cache.
	 */
	private String dataPeriod="0";
	/**
	 * Category labels for the chart, matched by position to the ten counts that showData adds to
	 * invoiceDatas; both must keep the same order and length.
	 */
	private static String[] names = {"作废", "红冲", "异常", "失控", "查验失败","黑名单","敏感词发票","电票非源文件",
	"专票购方信息不完整","超期限报销发票"};
	private String currentTab = "monthly";
	/**
	 * Registers the tab listener, both toolbars and click handlers for the chart and the six
	 * summary-card controls whose keys double as warning types.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);
		this.addItemClickListeners(new String[] {TOP_TOOL_BARAP});
		this.addItemClickListeners(new String[] {CHART_TOOL_BARAP});
		this.addClickListeners("histogramchartap","new_risk","big_amount","beyond60","beyond90","undeduction","selected");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The page cache value is read first, so the tab chosen in an earlier event is used rather
		// than the field's initial "monthly".
		String cachedTab = this.getPageCache().get("currentTab");
		if (cachedTab != null) {
			currentTab = cachedTab;
		}
		List<Long> orgList = getOrgList();
		// Only the "query" item reloads data; the period follows the active tab.
		if ("query".equals(evt.getItemKey()) && "monthly".equals(currentTab)) {
			showData(orgList,Boolean.FALSE);
		} else if("query".equals(evt.getItemKey()) && "all".equals(currentTab)) {
			showData(orgList,Boolean.TRUE);
		}
	}

	/**
	 * Reloads the data for the chosen tab, then records that tab in the page cache so itemClick
	 * can reuse it later.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		List<Long> orgList = getOrgList();
		if("all".equals(tabKey)) {
			showData(orgList,Boolean.TRUE);
			currentTab = "all";
			this.getPageCache().put("currentTab", currentTab);
		}
		if("monthly".equals(tabKey)) {
			showData(orgList,Boolean.FALSE);
			currentTab = "monthly";
			this.getPageCache().put("currentTab", currentTab);
		}
	}

	/**
	 * On a new form, defaults the org selection to the current org and shows the last warning run
	 * time from the cache, or the current time if none is cached. It then loads the monthly view.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		getModel().setValue("org",new Long[]{RequestContext.get().getOrgId()});
		Date warningExecuteDate = new Date();
		String warningDateStr = (String) CacheHelper.get("rim_warning_execute_time");
		if(!ObjectUtils.isEmpty(warningDateStr)) {
			warningExecuteDate = DateUtils.stringToDate(warningDateStr, "yyyy-MM-dd HH:mm:ss");
		}
		getModel().setValue("createdatefield",warningExecuteDate);
		Image image = (Image) this.getControl("imageap");
		image.setUrl("/icons/pc/label/fpy_warning.png");
		List<Long> orgList = getOrgList();
		showData(orgList,Boolean.FALSE);
	}

	/**
	 * Chart clicks pass the clicked item's name straight through as the warning type, and blank
	 * names are ignored. Card clicks pass the control key, which is one of the six keys registered
	 * in registerListener.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt instanceof ChartClickEvent) {
			ChartClickEvent chartClickEvent = (ChartClickEvent) evt;
			String clickName = chartClickEvent.getName();
			if(StringUtils.isBlank(clickName)) {
				return;
			}
			this.showWarningList(clickName);
			return;
		}
		Control control = (Control) evt.getSource();
		if ("new_risk".equals(control.getKey())) {
			showWarningList("new_risk");
			return;
		}
		if ("big_amount".equals(control.getKey())) {
			showWarningList("big_amount");
			return;
		}
		if ("beyond60".equals(control.getKey())) {
			showWarningList("beyond60");
			return;
		}
		if ("beyond90".equals(control.getKey())) {
			showWarningList("beyond90");
			return;
		}
		if ("undeduction".equals(control.getKey())) {
			showWarningList("undeduction");
			return;
		}
		if ("selected".equals(control.getKey())) {
			showWarningList("selected");
			return;
		}
	}

	/**
	 * Reads the org ids from the multi-select "org" field through each row's fbasedataid_id. An
	 * empty selection falls back to the current request org, so the list is never empty.
	 */
	private List<Long> getOrgList() {
		List<Long> orgList = new ArrayList<>();
		DynamicObjectCollection orgCollection = (DynamicObjectCollection) getModel().getValue("org");
		if(CollectionUtils.isNotEmpty(orgCollection)) {
			for(int i=0;i<orgCollection.size();i++) {
				orgList.add(orgCollection.get(i).getLong("fbasedataid_id"));
			}
		}else {
			orgList.add(RequestContext.get().getOrgId());
		}
		return orgList;
	}

	/**
	 * Opens rim_inv_warning_list as a modal. It passes the warning type, the org ids and a period,
	 * with a close callback keyed by the same form id.
	 */
	private void showWarningList(String warningType) {
		FormShowParameter param = new FormShowParameter();
		Map<String,Object> customParams = new HashMap<>(8);
		customParams.put("warningType",warningType);
		// These three types always use the monthly period "0". The rest use the period of the tab
		// last loaded, falling back to the field when the cache has no value.
		if("beyond60".equals(warningType)||"beyond90".equals(warningType)||"new_risk".equals(warningType)) {
			customParams.put("dataPeriod","0");
		}else {
			String cachedPeriod = this.getPageCache().get("dataPeriod");
			customParams.put("dataPeriod",cachedPeriod == null ? dataPeriod : cachedPeriod);
		}
		List<Long> orgList = getOrgList();
		customParams.put("orgList", orgList);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_inv_warning_list");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_warning_list");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}
	/**
	 * Sums data_value over all rows that match the filter and this data_type; returns 0 when no
	 * rows match.
	 */
	private int countInvoiceNum(QFilter dataFilter, String data_type) {
		// Works on a copy, because and() would otherwise add this data_type condition to the
		// caller's filter, which is reused for every metric.
		QFilter numCountFilter = dataFilter.copy();
		numCountFilter.and("data_type", "=", data_type);
		// The value column is aliased to the data_type name so it can be read back by that key
		// below.
		String selectFields = "data_value as ".concat(data_type);
		DynamicObjectCollection data = QueryServiceHelper.query(RIM_INV_WARNING_TABLE, selectFields,
				numCountFilter.toArray());
		if (CollectionUtils.isEmpty(data)) {
			return 0;
		}
		int countAll = 0;
		int singleOrgCount = 0;
		for (DynamicObject dynamicObject : data) {
			if (dynamicObject == null) {
				continue;
			}
			singleOrgCount = (int) dynamicObject.getInt(data_type);
			countAll += singleOrgCount;
		}
		return countAll;
	}
	/**
	 * Same query as countInvoiceNum, but adds the values as BigDecimal; returns zero when no rows
	 * match.
	 */
	private BigDecimal sumInvoiceAmount(QFilter dataFilter, String data_type) {
		QFilter numCountFilter = dataFilter.copy();
		numCountFilter.and("data_type", "=", data_type);
		String selectFields = "data_value as ".concat(data_type);
		DynamicObjectCollection data = QueryServiceHelper.query(RIM_INV_WARNING_TABLE, selectFields,
				numCountFilter.toArray());
		if (CollectionUtils.isEmpty(data)) {
			return BigDecimal.ZERO;
		}
		BigDecimal sumAll =BigDecimal.ZERO;
		BigDecimal singleOrgAmount =BigDecimal.ZERO;
		for (DynamicObject dynamicObject : data) {
			if (dynamicObject == null) {
				continue;
			}
			singleOrgAmount = (BigDecimal) dynamicObject.getBigDecimal(data_type);
			sumAll = sumAll.add(singleOrgAmount);
		}
		// Divides the total by 10000 and truncates to four decimals, e.g. 123456.78 becomes
		// 12.345678 and then 12.3456.
		return sumAll.divide(new BigDecimal(10000)).setScale(4,BigDecimal.ROUND_DOWN);
	}

	/**
	 * Loads all dashboard figures for the given orgs and period and redraws the chart.
	 */
	private void showData(List<Long> orgList,Boolean isAll) {
		if (CollectionUtils.isEmpty(orgList)) {
			orgList =new ArrayList<>(1);
			orgList.add(RequestContext.get().getOrgId());
		}
		// Boolean.TRUE selects period "1", and false or Boolean.FALSE selects "0"; a null Boolean
		// would fail when unboxed here.
		if(isAll) {
			dataPeriod="1";
		}else {
			dataPeriod="0";
		}
		this.getPageCache().put("dataPeriod", dataPeriod);

		// Only the chart follows the selected period; the card filter below is fixed to period
		// "0", so the cards show the same figures on both tabs.
		QFilter chartDataFilter = new QFilter("org", "in", orgList).and("data_period", "=" , dataPeriod);
		QFilter cardDataFilter = new QFilter("org", "in", orgList).and("data_period", "=" , "0");
		int abounded_num = countInvoiceNum(chartDataFilter, "abounded_num");
		int red_num = countInvoiceNum(chartDataFilter, "red_num");
		int abnormal_num = countInvoiceNum(chartDataFilter, "abnormal_num");
		int lost_control_num = countInvoiceNum(chartDataFilter, "lost_control_num");
		int check_fail_num = countInvoiceNum(chartDataFilter, "check_fail_num");
		int black_list = countInvoiceNum(chartDataFilter, "black_list");
		int sensitive_words = countInvoiceNum(chartDataFilter, "sensitive_words");
		int unoriginal_einvoice = countInvoiceNum(chartDataFilter, "unoriginal_einvoice");
		int special_uncompelete = countInvoiceNum(chartDataFilter, "special_uncompelete");
		int beyond_expense_date = countInvoiceNum(chartDataFilter, "beyond_expense_date");

		int exceptionCount = countInvoiceNum(cardDataFilter, "exception_count");
		BigDecimal exceptionAmount = sumInvoiceAmount(cardDataFilter, "exception_amount");
		int big_amount_num = countInvoiceNum(cardDataFilter, "big_amount_num");
		BigDecimal big_amount_sum = sumInvoiceAmount(cardDataFilter, "big_amount_sum");
		int beyond_60days = countInvoiceNum(cardDataFilter, "beyond_60days");
		int beyond_90days = countInvoiceNum(cardDataFilter, "beyond_90days");
		int undeduction_num = countInvoiceNum(cardDataFilter, "undeduction_num");
		BigDecimal undeduction_amount = sumInvoiceAmount(cardDataFilter, "undeduction_amount");
		int selected_unsigned_num = countInvoiceNum(cardDataFilter, "selected_unsigned_num");
		BigDecimal selected_unsigned_amount = sumInvoiceAmount(cardDataFilter, "selected_unsigned_amount");

		getModel().setValue("exception_count", exceptionCount);
		getModel().setValue("exception_amount", exceptionAmount);
		getModel().setValue("big_amount_num", big_amount_num);
		getModel().setValue("big_amount_sum", big_amount_sum);
		getModel().setValue("beyond_60days", beyond_60days);
		getModel().setValue("beyond_90days", beyond_90days);
		getModel().setValue("undeduction_num", undeduction_num);
		getModel().setValue("undeduction_amount", undeduction_amount);
		getModel().setValue("selected_unsigned_num", selected_unsigned_num);
		getModel().setValue("selected_unsigned_amount", selected_unsigned_amount);

		// The button for the view being shown is disabled and the other one is enabled.
		if(isAll) {
			this.getView().setEnable(Boolean.FALSE,new String[] {"all"});
			this.getView().setEnable(Boolean.TRUE,new String[] {"monthly"});
		}else {
			this.getView().setEnable(Boolean.TRUE,new String[] {"all"});
			this.getView().setEnable(Boolean.FALSE,new String[] {"monthly"});
		}
		// Existing series are cleared first so that repeated loads do not stack new bars on top of
		// the old ones.
		HistogramChart barChart = getMainChart();
		if (!ObjectUtils.isEmpty(barChart)) {
			barChart.clearData();
		}
		// Order here must match the names array, since categories and values are paired by index.
		List<Number> invoiceDatas = new ArrayList<>(11);
		invoiceDatas.add(abounded_num);
		invoiceDatas.add(red_num);
		invoiceDatas.add(abnormal_num);
		invoiceDatas.add(lost_control_num);
		invoiceDatas.add(check_fail_num);
		invoiceDatas.add(black_list);
		invoiceDatas.add(sensitive_words);
		invoiceDatas.add(unoriginal_einvoice);
		invoiceDatas.add(special_uncompelete);
		invoiceDatas.add(beyond_expense_date);
		// Categories go on the Y axis and values on the X axis, so the bars are drawn
		// horizontally.
		Axis categoryAxis = createCategoryAxis("预警对象",false);
			categoryAxis.setCategorys(names);
		createValueAxis("份",true);
		//柱状数据
		BarSeries countSeries = createBarSeries("份数",invoiceDatas,"#40A9FF");
		// Bar width and right margin are set after the series exists, and refresh then pushes the
		// new data and settings to the chart.
		countSeries.setBarWidth("50%");
		barChart.setMargin(Position.right, "38px");
		barChart.refresh();
	}
	/**
	 * 创建柱状图的分类轴
	 *
	 * @param name
	 * @param isX 为true时创建X轴，否则创建Y轴
	 * @return
	 */
	private Axis createCategoryAxis(String name, boolean isX) {
		// isX selects the axis direction; the cast gives access to setPropValue for styling.
		Axis axis = null;
		if (isX) {
			axis = (Axis) getMainChart().createXAxis(name, AxisType.category);
		} else {
			axis = (Axis) getMainChart().createYAxis(name, AxisType.category);
		}
		Map<String, Object> axisTick = new HashMap<String, Object>();
		// An interval of 0 on ticks and labels shows every category, so none of the ten labels is
		// skipped.
		axisTick.put("interval", 0);
		Map<String, Object> axisLabel = new HashMap<String, Object>();
		axisLabel.put("show", Boolean.TRUE);
		axisLabel.put("rotate", 0);
		axisLabel.put("interval", 0);
		axisLabel.put("color", "black");
		axis.setPropValue("axisTick", axisTick);
		axis.setPropValue("axisLabel", axisLabel);
		setLineColor(axis, "#999999");
		return axis;
	}

	/**
	 * 创建柱状图的数值轴
	 *
	 * @param name
	 * @param isX 为true时创建X轴，否则创建Y轴
	 * @return
	 */
	private Axis createValueAxis(String name, boolean isX) {
		Axis axis = null;
		if (isX) {
			axis = (Axis) getMainChart().createXAxis(name, AxisType.value);
		} else {
			axis = (Axis) getMainChart().createYAxis(name, AxisType.value);
		}

		// Hides tick marks on the value axis and draws dotted grid lines in the colour given in
		// the split-line style below.
		Map<String, Object> axisTick = new HashMap<String, Object>(8);
		axisTick.put("show", Boolean.FALSE);
		axis.setPropValue("axisTick", axisTick);
		// 格线颜色
		Map<String, Object> splitLine = new HashMap<String, Object>(8);
		Map<String, Object> lineStyle = new HashMap<String, Object>(8);
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		axis.setPropValue("splitLine", splitLine);
		setLineColor(axis, "#999999");
		getMainChart().setShowTooltip(true);
		// A minInterval of 1 keeps the scale in whole steps, which suits counts of invoices.
		axis.setPropValue("minInterval", 1);
		return axis;

	}

	/**
	 * Every chart helper gets the chart control from here each time it is called.
	 */
	private HistogramChart getMainChart() {
		return this.getControl("histogramchartap");
	}

	/**
	 * Sets only the axis line's colour through the nested axisLine.lineStyle property.
	 */
	private void setLineColor(Axis axix, String color) {
		Map<String, Object> axisLineMap = new HashMap<String, Object>(4);
		Map<String, Object> lineStyleMap = new HashMap<String, Object>(4);
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}

	/**
	 * 创建一个柱状
	 *
	 * @param name
	 * @param values
	 * @param color
	 * @return
	 */
	private BarSeries createBarSeries(String name, List<Number> values, String color) {
		// Each call adds a new series to the chart; showData clears the chart first to avoid
		// duplicates.
		BarSeries barSeries = getMainChart().createBarSeries(name);
		barSeries.setItemColor(color);
		// Bars animate in over 2000 ms, and the values are passed as an array in list order.
		barSeries.setAnimationDuration(2000);
		barSeries.setData(values.toArray(new Number[0]));
		return barSeries;
	}


}

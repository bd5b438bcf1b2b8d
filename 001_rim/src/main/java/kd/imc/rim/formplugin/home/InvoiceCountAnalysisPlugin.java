/*
 * Builds a combined bar-and-line chart of the current organization's invoice summaries for the
 * current month, with one category per input invoice type. afterCreateNewData and the
 * "refreshFromGridContainer" custom event both call drawChart. drawChart clears the chart control,
 * gathers data through getData, then adds an x axis, two value axes and one series on each value
 * axis. getData returns a GroupInfo whose three lists stay aligned by index, so the label, count
 * and amount for one type share a position. Every helper reaches the same control through
 * getMainChart.
 */
package kd.imc.rim.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 进项发票统计分析概览插件
 */
public class InvoiceCountAnalysisPlugin extends AbstractFormPlugin {
	private static final String RIM_INVOICE_SUM = "rim_invoice_sum";

	@Override
	public void afterCreateNewData(EventObject e) {
		drawChart();
	}

	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		if ("refreshFromGridContainer".equals(key)) {
			drawChart();
		}
	}

	/**
	 * 绘制趋势图
	 */
	private void drawChart() {
		CustomChart customchart = getMainChart();

		// 清空图表数据
		if(!ObjectUtils.isEmpty(customchart)){
			customchart.clearData();
		}

		//数据封装
		GroupInfo groupInfo = getData();


		//获取发票金额最大值发票份数最大值
		List<Number> sumAmount = groupInfo.getAmountList();
		// Maxima are compared by intValue, so fractions are ignored: an amount of 12.34 (already
		// in units of ten thousand) compares as 12. Null entries are skipped, and an empty list
		// leaves the maximum at 0.
		Number maxAmount = 0;
		for (Number amount : sumAmount) {
			if(amount!=null&&amount.intValue()>maxAmount.intValue()){
				maxAmount = amount;
			}
		}
		List<Number> sumCount = groupInfo.getCountList();
		Number maxCount = 0;
		for (Number count : sumCount) {
			if(count!=null&&count.intValue()>maxCount.intValue()){
				maxCount = count;
			}
		}
		// x轴，名称需提前通过loadKDString加载
		Axis categoryAxis = createCategoryAxis(ResManager.loadKDString("", "InvoiceCpuntAnalysisPlugin_3", "imc-rim-formplugin"), true);
		// Type names become the categories in the same order as the amount and count lists, which
		// keeps each bar and point under its own label.
		categoryAxis.setCategorys(groupInfo.demensions);
		// x轴第一个Y轴
		int amountInterval = Math.round(maxAmount.floatValue() / 6f);
		int countInterval = Math.round(maxCount.floatValue() / 6f);
		// Created first, so this is value axis 0; the bar series below sets no axis index and is
		// drawn against it.
		createValueAxis(ResManager.loadKDString("万", "InvoiceCpuntAnalysisPlugin_2", "imc-rim-formplugin"), false, amountInterval);
		// 创建柱状图(Bar series)
		BarSeries countSeries = createBarSeries(ResManager.loadKDString("金额(万)", "InvoiceCpuntAnalysisPlugin_5", "imc-rim-formplugin"), groupInfo.amountList, "#5470c6");
		countSeries.setBarWidth("25%");

		// x轴第二个Y轴
		createValueAxis(ResManager.loadKDString("份", "InvoiceCpuntAnalysisPlugin_1", "imc-rim-formplugin"), false, countInterval);
		// 创建折线图(Line series)
		LineSeries amountSeries = createLineSeries(ResManager.loadKDString("份数", "InvoiceCpuntAnalysisPlugin_4", "imc-rim-formplugin"), groupInfo.countList, "#39bdb9");
		// Moves the count line onto value axis 1, so counts are scaled by countInterval and not by
		// the amount axis.
		amountSeries.setYAxisIndex(1);

		customchart.setMargin(Position.left, "30px");
		customchart.setMargin(Position.right, "40px");
		customchart.setMargin(Position.top, "30px");

	}

	/**
	 * 数据封装
	 * @return
	 */
	private GroupInfo getData() {
		QFilter filter = new QFilter("create_date", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("org", "=", RequestContext.get().getOrgId());
		// Only ids are fetched from summary records of this month and the request's organization;
		// each full record is loaded below.
		DynamicObject[] objs = BusinessDataServiceHelper.load(RIM_INVOICE_SUM, "id", filter.toArray());
		List<String> demensions = new ArrayList<String>(8);
		List<Number> countList = new ArrayList<Number>(8);
		List<Number> amountList = new ArrayList<Number>(8);
		GroupInfo groupInfo = new GroupInfo();
		for (DynamicObject obj : objs) {
			if(!ObjectUtils.isEmpty(obj)){
				// Replaces the id-only object with the full record so its type, count and amount
				// can be read, at the cost of one query per record.
				obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), RIM_INVOICE_SUM);
				Long invoiceType = obj.getLong("input_invoice_type_id");
				int sumCount = obj.getInt("sum_count");
				// Converts to units of ten thousand with two decimals, truncating: 123456.78
				// becomes 12.345678 and then 12.34. Dividing by 10000 always terminates, so divide
				// without a rounding mode cannot throw here.
				BigDecimal amount = obj.getBigDecimal("total_amount").divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_DOWN);
				InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
				// Records whose type id is not found in InputInvoiceTypeEnum are dropped from all
				// three lists together, keeping the lists the same length.
				if(typeEnum!=null){
					String typeName = typeEnum.getName();
					demensions.add(typeName);
					countList.add(sumCount);
					amountList.add(amount);
				}

			}
		}
		groupInfo.setDemensions(demensions);
        groupInfo.setAmountList(amountList);
        groupInfo.setCountList(countList);

		return groupInfo;
	}

	/**
	 * Creates an x or y category axis whose labels are black, rotated 36 degrees and all shown.
	 */
	private Axis createCategoryAxis(String name, boolean isX) {
		Axis axix = null;
		if (isX) {
			axix = getMainChart().createXAxis(name, AxisType.category);
		} else {
			axix = getMainChart().createYAxis(name, AxisType.category);
		}
		// axis的刻度标记
		Map<String, Object> axisTick = new HashMap<>();
		// An interval of 0 places a tick and a label at every category, so no invoice type name is
		// skipped on a crowded axis.
		axisTick.put("interval", 0);
		// axis的标签
		Map<String, Object> axisLabel = new HashMap<>();
		axisLabel.put("show", Boolean.TRUE);
		axisLabel.put("rotate", 36);
		axisLabel.put("interval", 0);
		axisLabel.put("color", "black");
		axix.setPropValue("axisTick", axisTick);
		axix.setPropValue("axisLabel", axisLabel);

		// 轴线
		setLineColor(axix, "#999999");
		return axix;
	}

	/**
	 * 创建值坐标
	 *
	 * @param name     标题
	 * @param isX      是否为横坐标
	 * @param interval 刻度间隔
	 * @return
	 */
	private Axis createValueAxis(String name, boolean isX, Number interval) {
		Axis axix = null;
		if (isX) {
			axix = getMainChart().createXAxis(name, AxisType.value);
		} else {
			axix = getMainChart().createYAxis(name, AxisType.value);
		}

		// axis的刻度标记
		Map<String, Object> axisTick = new HashMap<>(8);
		axisTick.put("show", Boolean.FALSE);
		axix.setPropValue("axisTick", axisTick);

		Map<String, Object> splitLine = new HashMap<>(8);
		Map<String, Object> lineStyle = new HashMap<>(8);
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		axix.setPropValue("splitLine", splitLine);
		axix.setInterval(interval);
		//设置轴线颜色
		setLineColor(axix, "#999999");
		getMainChart().setShowTooltip(true);
		return axix;
	}

	/**
	 * 生成柱状图开票数据
	 * @param name   系列名称
	 * @param values 数据列表
	 * @param color  颜色
	 * @return
	 */
	private BarSeries createBarSeries(String name, List<Number> values, String color) {
		BarSeries barSeries = getMainChart().createBarSeries(name);
		// 初始颜色
		barSeries.setItemColor(color);
		barSeries.setAnimationDuration(2000);
		barSeries.setData(values.toArray(new Number[0]));
		return barSeries;
	}

	/**
	 * 生成折线
	 * @param name   系列名称
	 * @param values 数据列表
	 * @param color  颜色
	 * @return
	 */
	private LineSeries createLineSeries(String name, List<Number> values, String color) {
		LineSeries expireSeries = getMainChart().createLineSeries(name);
		// 初始颜色
		expireSeries.setItemColor(color);
		expireSeries.setAnimationDuration(2000);
		expireSeries.setData(values.toArray(new Number[0]));
		return expireSeries;
	}

	/**
	 * Every helper looks up the control by the key "customchartap", so the form must contain a
	 * chart control with that key.
	 */
	private CustomChart getMainChart() {
		return getControl("customchartap");
	}

	/**
	 * 设置轴线颜色
	 *
	 * @param axix  轴
	 * @param color 颜色
	 */
	private void setLineColor(Axis axix, String color) {
		Map<String, Object> axisLineMap = new HashMap<>(4);
		// 轴线
		Map<String, Object> lineStyleMap = new HashMap<>(4);
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}

	/**
	 * 图表数据
	 */
	private static class GroupInfo {
		// x轴数据 ---- 发票类型
		private List<String> demensions = new ArrayList<String>(8);
		// 各类型发票份数
		private List<Number> countList = new ArrayList<Number>(8);
		// 各类型发票金额
		private List<Number> amountList = new ArrayList<Number>(8);

		public List<String> getDemensions() {
			return demensions;
		}

		public void setDemensions(List<String> demensions) {
			this.demensions = demensions;
		}

		public List<Number> getCountList() {
			return countList;
		}

		public void setCountList(List<Number> countList) {
			this.countList = countList;
		}

		public List<Number> getAmountList() {
			return amountList;
		}

		public void setAmountList(List<Number> amountList) {
			this.amountList = amountList;
		}
	}

}

/*
 * Builds a compliance-check dashboard for one organisation over the last twelve months. When a new
 * form is created, afterCreateNewData fills in the organisation and date-range labels and calls
 * query. query loads the verify-statistics records month by month and tallies compliant and
 * non-compliant counts, the failed amount, failure causes and invoice types. It then hands these
 * results to four chart-drawing methods and to the failed-items entry grid. Changing the org field
 * runs the same query again, then re-colours the grid's risk-grade cells, which is the same
 * colouring afterBindData applies.
 */
package kd.imc.rim.formplugin.verify;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * @description 合规性校验 首页
 */
public class VerifyMainPlugin extends LicenseFormPlugin {

    private static final String ORG_NAME = "orgname";
    private static final String STATISTICS_SCOPE = "statistics_scope";
    private static final String VERIFY_COUNT = "verify_count";
    private static final String VERIFY_FAIL_COUNT = "verify_fail_count";
    private static final String VERIFY_FAIL_AMOUNT = "verify_fail_amount";
    private static final String VERIFY_ITEMS = "entryentity";

    /**
     * Field key of the risk-grade column in the entry grid. Its value "3" is coloured red, "2"
     * orange, and anything else (including null) blue.
     */
    private static final String VERIFY_RISK = "risk_grade";

    private static final Log LOGGER = LogFactory.getLog(VerifyMainPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to clicks on the PDF-export control and to item clicks on the toolbar, so the
        // form raises those events to this plugin.
        this.addClickListeners("dmp_exportpdf");
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置当前组织
        this.getModel().setValue("org", getCurrentOrgId());
        showOrgName();
        // The first date is the first day of the month eleven months back and the last is the
        // current moment, so the label spans twelve calendar months.
        List<Date> dateScope = getDateScope();
        String startDate = DateUtils.format(dateScope.get(0));
        String endDate = DateUtils.format(dateScope.get(dateScope.size() - 1));
        Label scopeLabel = this.getControl(STATISTICS_SCOPE);
        scopeLabel.setText(String.format("统计范围: %s~%s", startDate, endDate));
        // query also creates the grid rows, and afterBindData colours them once the data is bound.
        query();

    }
    /**
     * Rebuilds one CellStyle per grid row from its risk grade. It must run after query, because
     * query deletes and recreates every row, so earlier row indexes no longer match. The whole
     * accumulated list is passed to setCellStyle after each row, so the last call carries a style
     * for every row.
     */
    public void setColor() {
        EntryGrid entryGrid = this.getControl(VERIFY_ITEMS);
        ArrayList<CellStyle> cellStyles = new ArrayList<>();

        // 获取分录中的所有行数据
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(VERIFY_ITEMS);
        for (int i = 0; i < entryentity.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setFieldKey(VERIFY_RISK);
            cellStyle.setRow(i);

            if ("3".equals(entryentity.get(i).get(VERIFY_RISK))) {
                cellStyle.setForeColor("red");
            } else if ("2".equals(entryentity.get(i).get(VERIFY_RISK))) {
                cellStyle.setForeColor("orange");
            } else {
                cellStyle.setForeColor("blue");

            }
            cellStyles.add(cellStyle);
            entryGrid.setCellStyle(cellStyles);
        }
    }
    public void afterAddRow(AfterAddRowEventArgs e) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(VERIFY_ITEMS);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(VERIFY_RISK);
        cellStyle.setRow(e.getInsertRow()+1);

        if ("3".equals(entryentity.get(e.getInsertRow()+1).get(VERIFY_RISK))) {
            cellStyle.setForeColor("red");
        } else if ("2".equals(entryentity.get(e.getInsertRow()+1).get(VERIFY_RISK))) {
            cellStyle.setForeColor("orange");
        } else {
            // 如果不属于前两个风险级别
            cellStyle.setForeColor("blue");
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl(VERIFY_ITEMS);
        ArrayList<CellStyle> cellStyles = new ArrayList<>();

        // 获取分录中的所有行数据
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(VERIFY_ITEMS);
        for (int i = 0; i < entryentity.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setFieldKey(VERIFY_RISK);
            cellStyle.setRow(i);

            if ("3".equals(entryentity.get(i).get(VERIFY_RISK))) {
                cellStyle.setForeColor("red");
            } else if ("2".equals(entryentity.get(i).get(VERIFY_RISK))) {
                cellStyle.setForeColor("orange");
            } else {
                cellStyle.setForeColor("blue");

            }
            cellStyles.add(cellStyle);
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Reads the org field, which holds a base-data object, and shows its name. When no
     * organisation is selected the label reads just the prefix with an empty name.
     */
    private void showOrgName() {
        //显示所选组织名称
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String name = "";
        if (org != null) {
            name = org.getString("name");
        }
        Label orgnameLabel = this.getControl(ORG_NAME);
        orgnameLabel.setText("组织：" + name);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("org".equals(fieldKey)) {
            showOrgName();
            query();
            setColor();
        }
    }


    /**
     * Aggregates twelve months of verify-statistics records for the current organisation. Per
     * month it records compliant count, non-compliant count and compliance rate, all in lists
     * indexed by month. Across all months it sums the failed amount and counts failures per rule
     * name and per invoice type, then pushes everything to the labels, charts and grid.
     */
    private void query() {
        List<Date> dateScope = getDateScope();

        //校验总数
        Integer totalCount = 0;
        Integer totalVerifyFailCount = 0;
        BigDecimal totalVerifyFailAmount = BigDecimal.ZERO;

        // Carries the four parallel per-month lists to the bar and line charts. Index i in every
        // list refers to the month label at index i in demensions.
        GroupInfo groupInfo = new GroupInfo();
        List<String> demensions = new ArrayList<>(8);
        List<Number> verifySuccessList = new ArrayList<>(8);
        List<Number> verifyFailList = new ArrayList<>(8);
        List<Number> verifyRateList = new ArrayList<>(8);
        //饼状图数据
        Map<String, Integer> failCauseMap = new HashMap<>(8);
        //发票类型
        Map<Long, Integer> invoiceTypeMap = new HashMap<>(8);
        //不合规项
        Map<String, JSONObject> failItemMap = new HashMap<>(8);

        // One database query plus one load per month, so each refresh costs twelve round trips.
        for (Date date : dateScope
        ) {
            demensions.add(DateUtils.format(date, "yyyy-MM"));
            DynamicObject[] verifyStatistics = queryVerifyStatistics(date);
            Integer successCount = 0;
            Integer failCount = 0;
            // queryVerifyStatistics returns null for a month with no records, and that month then
            // contributes zeros to every list.
            if (null != verifyStatistics && verifyStatistics.length > 0) {

                totalCount += verifyStatistics.length;

                for (DynamicObject verifyStatistic : verifyStatistics
                ) {
                    String compliance = verifyStatistic.getString("compliance");
                    // Only the string "1" counts as compliant. Any other value, including null, is
                    // treated as a failure and feeds the amount, cause and invoice-type tallies.
                    if ("1".equals(compliance)) {
                        successCount++;
                    } else {
                        failCount++;
                        totalVerifyFailCount++;
                        //统计总不合规金额
                        totalVerifyFailAmount = totalVerifyFailAmount.add(BigDecimalUtil.transDecimal(verifyStatistic.get("total_amount")));
                        //统计不合规原因
                        DynamicObjectCollection items = verifyStatistic.getDynamicObjectCollection("items");
                        if (!CollectionUtils.isEmpty(items)) {
                            LOGGER.info("饼状图数据量：" + items.size());
                            for (DynamicObject item : items
                            ) {
                                String verifyName = item.getString("verify_name");
                                //按规则统计不合规次数
                                Integer value = failCauseMap.getOrDefault(verifyName, 0);
                                failCauseMap.put(verifyName, ++value);

                                // One JSONObject per rule name. Description and risk grade are
                                // overwritten by the last item seen for that name, while failCount
                                // keeps growing. The object is put back so a newly created default
                                // is stored.
                                JSONObject failItem = failItemMap.getOrDefault(verifyName, new JSONObject());
                                failItem.put("verifyName", verifyName);
                                failItem.put("verifyDescription", item.getString("verify_description"));
                                failItem.put("riskGrade", item.getString("risk_grade"));
                                Integer count = failItem.getInteger("failCount");
                                // A missing failCount means this is the first occurrence of the
                                // rule, so the count starts from 0 and becomes 1 after the
                                // increment below.
                                if (count == null || count == 0) {
                                    count = 0;
                                }

                                failItem.put("failCount", ++count);

                                failItemMap.put(verifyName, failItem);
                            }
                        }

                        //统计发票类型
                        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(verifyStatistic.get("invoice_type"));
                        Integer value = invoiceTypeMap.getOrDefault(invoiceType, 0);
                        invoiceTypeMap.put(invoiceType, ++value);

                    }
                }
            }

            verifySuccessList.add(successCount);
            verifyFailList.add(failCount);

            Number rate = 0;
            // Months with no records keep a rate of 0 instead of dividing by zero. Otherwise the
            // rate is a fraction rounded half-up to two decimals, for example 7 compliant and 2
            // failing gives 7/9 = 0.777…, stored as 0.78.
            if (successCount + failCount > 0) {
                rate = successCount;
                rate = new BigDecimal(String.valueOf(successCount)).divide(new BigDecimal(String.valueOf(successCount + failCount)), 2, BigDecimal.ROUND_HALF_UP);
            }

            verifyRateList.add(rate);

        }

        groupInfo.setDemensions(demensions);
        groupInfo.setVerifySuccessList(verifySuccessList);
        groupInfo.setVerifyFailList(verifyFailList);
        groupInfo.setVerifyRateList(verifyRateList);

        Label totalCountLabel = this.getControl(VERIFY_COUNT);
        totalCountLabel.setText(String.valueOf(totalCount));

        Label failCountLabel = this.getControl(VERIFY_FAIL_COUNT);
        failCountLabel.setText(String.valueOf(totalVerifyFailCount));

        // The amount is shown in units of ten thousand. Dividing by a power of ten always gives an
        // exact decimal, so divide without a scale cannot throw here. For example 123456.00
        // becomes 12.345600.
        BigDecimal bigDecimal = new BigDecimal("10000");
        this.getModel().setValue("verify_fail_amount", totalVerifyFailAmount.divide(bigDecimal));
        drawCustomChart(groupInfo);
        //画合规率折线图
        drawPointLineChart(groupInfo);
        //画饼状图
        drawPieChart(failCauseMap);

        //画发票类型统计
        drawInvoiceTypeChart(invoiceTypeMap);

        showFailItems(failItemMap);

    }

    /**
     * Clears the grid and writes one row per rule name that failed at least once. The rows come
     * from a HashMap, so their order is not defined, and the risk-grade colouring has to be
     * applied afterwards by the caller.
     */
    private void showFailItems(Map<String, JSONObject> failItemMap) {
        this.getModel().deleteEntryData(VERIFY_ITEMS);
        for (Map.Entry<String, JSONObject> entry : failItemMap.entrySet()
        ) {
            JSONObject item = entry.getValue();
            int row = this.getModel().createNewEntryRow(VERIFY_ITEMS);
            this.getModel().setValue("verify_name", item.getString("verifyName"), row);
            this.getModel().setValue("verify_description", item.getString("verifyDescription"), row);
            this.getModel().setValue("risk_grade", item.getString("riskGrade"), row);
            this.getModel().setValue("fail_count", item.getInteger("failCount"), row);
        }
    }


    /**
     * Draws failure causes as pie slices keyed by rule name. At most nine named slices are shown,
     * plus one combined "其他" slice when there are more than nine causes.
     */
    private void drawPieChart(Map<String, Integer> failCauseMap) {

        LOGGER.info("饼状图：{}", failCauseMap);

        //饼状图
        PieChart pieChart = this.getControl("piechartap");
        pieChart.clearData();
        boolean isShowTitle = true;
        pieChart.setShowTitle(isShowTitle);
        boolean isShowLegend = false;
        pieChart.setShowLegend(isShowLegend);
        boolean isShowTooltip = false;
        pieChart.setShowTooltip(isShowTooltip);
        boolean isLegendVertical = false;
        pieChart.setLegendVertical(isLegendVertical);
        pieChart.setLegendAlign(XAlign.right, YAlign.bottom);
        pieChart.setMargin(Position.right, "80px");
        pieChart.setMargin(Position.top, "60px");
        pieChart.setLegendPropValue("left", "700");

        PieSeries series = pieChart.createSeries("不合规原因");

        series.setRadius(" 0%", "70%");
        List<Map.Entry<String, Integer>> entryList = new ArrayList<>(failCauseMap.entrySet());
        // 按照第二个值从小到大排序
        Collections.sort(entryList, Comparator.comparing(Map.Entry::getValue));
        // For example, 12 causes gives 3 iterations: the three smallest counts are summed into the
        // "其他" slice, which is added before the nine remaining causes.
        if (entryList.size() > 9) {
            int other = 0;
            int size = entryList.size();
            for (int i = 0; i < size - 9; i++) {
                other += entryList.get(0).getValue();
                entryList.remove(0);
            }
            series.addData("其他", other);
        }

        LOGGER.info("entryList数量" + entryList.size());
        for (Map.Entry<String, Integer> stringIntegerEntry : entryList
        ) {
            // The stored rule key is translated to its combo-item caption from the
            // verify-statistics metadata. If no caption is found, the raw key is shown instead.
            String name = MetadataUtil.getComboItemName("rim_verify_statistics", "verify_name", stringIntegerEntry.getKey());
            if (StringUtils.isEmpty(name)) {
                name = stringIntegerEntry.getKey();
            }
            LOGGER.info("合规性校验饼状图：" + name + "数据" + stringIntegerEntry.getValue());
            series.addData(name, stringIntegerEntry.getValue());
        }
        pieChart.refresh();
    }


    /**
     * Plots the monthly compliance rate as a line over the twelve month labels, with a mark line
     * of type average. Labels are rotated 36 degrees so that twelve "yyyy-MM" values fit, and
     * ticks and split lines on the x axis are hidden.
     */
    private void drawPointLineChart(GroupInfo groupInfo) {

        PointLineChart pointLineChart = this.getControl("pointlinechartap");
        pointLineChart.clearData();
        boolean isShowTitle = true;
        pointLineChart.setShowTitle(isShowTitle);
        boolean isShowLegend = false;
        pointLineChart.setShowLegend(isShowLegend);
        boolean isShowTooltip = false;
        pointLineChart.setShowTooltip(isShowTooltip);
        Axis x = pointLineChart.createXAxis("日期", AxisType.category);
        pointLineChart.createYAxis("合规率", AxisType.value);
        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("show", true);
        axisLabel.put("rotate", 36);
        x.setPropValue("axisLabel", axisLabel);

        x.setPropValue("data", groupInfo.getDemensions().toArray());
        LineSeries lineSeries = pointLineChart.createLineSeries("合规率");
        // Rates are BigDecimal fractions between 0 and 1, or the integer 0 for empty months, hence
        // the Number array.
        lineSeries.setData(groupInfo.getVerifyRateList().toArray(new Number[groupInfo.getVerifyRateList().size()]));

        Map<String, Object> markLine = new HashMap<>(8);
        List<Map<String, Object>> data = new ArrayList<>(8);
        Map<String, Object> average = new HashMap<>(8);
        average.put("type", "average");
        average.put("name", "平均值");
        data.add(average);
        markLine.put("data", data);
        lineSeries.setPropValue("markLine", markLine);

        Boolean show = false;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        x.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        x.setPropValue("splitLine", splitLine);

        pointLineChart.refresh();
    }

    /**
     * Draws two bar series per month: compliant counts and non-compliant counts. Both are taken
     * from the same GroupInfo lists as the line chart, so the bars line up with the same month
     * categories.
     */
    private void drawCustomChart(GroupInfo groupInfo) {

        BarChart barChart = this.getControl("barchartap");

        barChart.clearData();
        boolean isShowTitle = true;
        barChart.setShowTitle(isShowTitle);
        boolean isShowLegend = false;
        barChart.setShowLegend(isShowLegend);
        boolean isLegendVertical = false;
        barChart.setLegendVertical(isLegendVertical);
        boolean isShowTooltip = false;
        barChart.setShowTooltip(isShowTooltip);

        Axis x = barChart.createXAxis("日期", AxisType.category);
        barChart.createYAxis("票次(张)", AxisType.value);
        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("show", true);
        axisLabel.put("rotate", 36);

        x.setPropValue("data", groupInfo.getDemensions().toArray());
        x.setPropValue("axisLabel", axisLabel);
        BarSeries barSeries = barChart.createBarSeries("合规");
        barSeries.setData(groupInfo.getVerifySuccessList().toArray(new Number[groupInfo.getVerifySuccessList().size()]));
        BarSeries barSeries2 = barChart.createBarSeries("不合规");
        barSeries2.setData(groupInfo.getVerifyFailList().toArray(new Number[groupInfo.getVerifyFailList().size()]));

        Boolean show = false;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        x.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        x.setPropValue("splitLine", splitLine);


        barChart.refresh();
    }

    /**
     * Draws a horizontal bar chart of failing records per invoice type, with counts on the value x
     * axis and type names on the category y axis. The same nine-plus-one grouping as the pie chart
     * applies.
     */
    private void drawInvoiceTypeChart(Map<Long, Integer> invoiceTypeMap) {

        List<Map.Entry<Long, Integer>> entryList = new ArrayList<>(invoiceTypeMap.entrySet());
        // 按照第二个值从小到大排序
        Collections.sort(entryList, Comparator.comparing(Map.Entry::getValue));
        if (entryList.size() > 9) {
            int other = 0;
            Map<Long, Integer> otherInvoice = new HashMap<>();
            int size = entryList.size();
            for (int i = 0; i < size - 9; i++) {
                other += entryList.get(0).getValue();
                entryList.remove(0);
            }

            // The merged remainder is keyed with 1L, which the naming loop below turns into "其他"
            // when no invoice-type enum matches that id.
            otherInvoice.put(1L, other);
            for (Map.Entry<Long, Integer> entry : otherInvoice.entrySet()
            ) {
                entryList.add(entry);
            }

        }
        // Re-sorting after appending the merged bucket places it by its count rather than always
        // last. The category axis then lists types in ascending order of count.
        Collections.sort(entryList, Comparator.comparing(Map.Entry::getValue));

        List<Long> demensions = entryList.stream().map(e -> e.getKey()).collect(Collectors.toList());
        List<Integer> counts = entryList.stream().map(e -> e.getValue()).collect(Collectors.toList());

        List<String> demensionsStr = new ArrayList<>(demensions.size());
        for (Long invoiceTypeId : demensions
        ) {
            InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceTypeId);
            // Ids that match no enum entry, other than the merged bucket's 1, are labelled "未知".
            String invoiceTypeName = "未知";
            if (invoiceTypeEnum != null) {
                invoiceTypeName = invoiceTypeEnum.getName();
            } else {
                if (invoiceTypeId == 1) {
                    invoiceTypeName = "其他";
                }
            }

            demensionsStr.add(invoiceTypeName);
        }

        BarChart barChart = this.getControl("barchartap1");
        barChart.clearData();
        barChart.setMargin(Position.right, "10%");
        boolean isShowTitle = true;
        barChart.setShowTitle(isShowTitle);
        boolean isShowLegend = false;
        barChart.setShowLegend(isShowLegend);
        boolean isShowTooltip = true;
        barChart.setShowTooltip(isShowTooltip);

        // The axes are swapped relative to the monthly bar chart, so the bars run horizontally and
        // each ends with its count label on the right.
        Axis x = barChart.createXAxis("票次(张)", AxisType.value);

        Axis y = barChart.createYAxis("发票类型", AxisType.category);
        y.setPropValue("data", demensionsStr.toArray());

        BarSeries barSeries = barChart.createBarSeries("票次(张)");
        barSeries.setData(counts.toArray(new Number[counts.size()]));
        barSeries.setBarWidth("14px");

        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setPosition(Position.right);
        label.setShow(true);
        barSeries.setLabel(label);

        Boolean show = false;
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", show);
        y.setPropValue("axisTick", axisTick);

        // The same splitLine map is set twice. The second call adds show=true to the dotted
        // light-grey line style already configured.
        Map<String, Object> splitLine = new HashMap<>(4);
        Map<String, Object> lineStyle = new HashMap<>(4);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        x.setPropValue("splitLine", splitLine);

        splitLine.put("show", true);
        x.setPropValue("splitLine", splitLine);

        barChart.refresh();
    }


    /**
     * Returns the fully loaded verify-statistics records created within the month containing date,
     * for the current organisation. It returns null when there are none. It first queries only ids
     * and then loads full objects, so that fields such as items, total_amount and invoice_type can
     * be read by query.
     */
    private DynamicObject[] queryVerifyStatistics(Date date) {

        Date startDate = DateUtils.getFirstDateOfMonth(date);
        Date endDate = DateUtils.getLastDateOfMonth(date);
        QFilter startDateFilter = new QFilter("createtime", ">=", startDate);
        QFilter endDateFilter = new QFilter("createtime", "<=", endDate);
        QFilter orgFilter = new QFilter("org", "=", getCurrentOrgId());

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_verify_statistics", "id", new QFilter[]{startDateFilter, endDateFilter, orgFilter});
        if (!CollectionUtils.isEmpty(collection)) {
            List<Object> idList = collection.stream().map(s -> s.get("id")).collect(Collectors.toList());
            return BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_verify_statistics"));
        }
        return null;
    }


    /**
     * Returns twelve dates in chronological order: the first day of each of the eleven previous
     * months, then the current moment.
     */
    private List<Date> getDateScope() {
        List<Date> dates = new ArrayList<>(16);
        Date date = new Date();
        for (int i = 11; i > 0; i--) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar is lenient by default, so a negative month rolls back into the previous
            // year. For example, in March the month index is 2; 2 - 11 = -9, which resolves to
            // April of the prior year. DATE is then set to 1 so each entry is the first of its
            // month.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - i);
            calendar.set(Calendar.DATE, 1);
            Date date2 = calendar.getTime();
            dates.add(date2);
        }
        dates.add(date);

        return dates;
    }


    /**
     * Prefers the organisation chosen in the org field. When that field is empty it uses the
     * organisation from the current request context.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = RequestContext.get().getOrgId();
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }


    /**
     * Holds four parallel per-month lists, each with one entry per date from getDateScope. Setters
     * store the caller's lists directly rather than copying them.
     */
    private static class GroupInfo {


        private List<String> demensions;
        private List<Number> verifySuccessList;
        private List<Number> verifyFailList;
        private List<Number> verifyRateList;

        public List<String> getDemensions() {
            return demensions;
        }

        public void setDemensions(List<String> demensions) {
            this.demensions = demensions;
        }

        public List<Number> getVerifySuccessList() {
            return verifySuccessList;
        }

        public void setVerifySuccessList(List<Number> verifySuccessList) {
            this.verifySuccessList = verifySuccessList;
        }

        public List<Number> getVerifyFailList() {
            return verifyFailList;
        }

        public void setVerifyFailList(List<Number> verifyFailList) {
            this.verifyFailList = verifyFailList;
        }

        public List<Number> getVerifyRateList() {
            return verifyRateList;
        }

        public void setVerifyRateList(List<Number> verifyRateList) {
            this.verifyRateList = verifyRateList;
        }

    }


}

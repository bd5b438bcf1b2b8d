/*
 * Drives an input-invoice data board: it reads rim_invoice rows for the selected organisations and
 * fills six summary fields and six charts, with amounts shown in 万元 (yuan divided by 10000). Two
 * query paths share the organisation list from getOrgList, the delete "1" condition and the
 * check-status rule from setRimConfigFilters. setInputDataCount counts and sums over all dates.
 * setInputInvoiceData adds the date range and statistics-type field from getqFilter, then passes
 * one in-memory collection to most chart builders; the tax-rate pie runs its own DataSet queries
 * and joins. New data and toolbar clicks reset org to the current organisation and reload
 * everything, while field changes reload only the parts they affect.
 */
package kd.imc.rim.formplugin.collector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Form plugin that also listens for the org field's F7 selection so the picker can be narrowed to
 * permitted organisations; apart from static constants it holds no state, and everything it shows
 * is written to the form model or to chart controls found by key.
 */
public class InputDataBoardPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(InputDataBoardPlugin.class);

    /**
     * Control keys of the expense-status pie and the deductible input-tax pie; both are used by
     * their builders and again when the no-rows branch clears every chart.
     */
    private static final String PIECHARTAP = "piechartap";
    private static final String PIECHARTAP1 = "piechartap1";

    /**
     * Every item of toolbarap1 reaches itemClick, which reloads the board, and this plugin becomes
     * the BeforeF7SelectListener of org so beforeF7Select can restrict the organisation list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap1");
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * First load once the form data exists; loadData sets org before querying, so the board opens
     * on the current organisation.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();
    }

    /**
     * Any toolbar item reloads the board, and because loadData resets org, a click also replaces a
     * multi-organisation selection with the current organisation only.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.loadData();
    }

    /**
     * Both builders read org back from the model through getOrgList, so the organisation must be
     * set before either runs.
     */
    private void loadData() {
        //设置默认当前组织
        this.getModel().setValue("org", new Long[]{RequestContext.get().getOrgId()});
        setInputDataCount();
        setInputInvoiceData();
    }

    /**
     * One query with the board filter (organisations, delete flag, date range on the chosen date
     * field, check-status rule) feeds five chart builders with the same rows; the tax-rate pie
     * builds its filter again from getqFilter inside getTaxRateDataSet.
     */
    private void setInputInvoiceData() {
        QFilter filters = getqFilter();
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_type, expense_status, effective_tax_amount, authenticate_flag, deduction_purpose, deduction_flag, transport_deduction, collect_type, total_tax_amount", filters.toArray());
        // With no rows every chart is cleared and refreshed and the method returns, so no builder
        // below runs on an empty collection and no chart keeps data from an earlier range or
        // organisation.
        if (CollectionUtils.isEmpty(collection)) {
            BarChart barChart = (BarChart) this.getControl("barchartap");
            barChart.clearData();
            barChart.refresh();
            PieChart pieChart = (PieChart) this.getControl(PIECHARTAP);
            pieChart.clearData();
            pieChart.refresh();
            PieChart pieChart1 = (PieChart) this.getControl(PIECHARTAP1);
            pieChart1.clearData();
            pieChart1.refresh();

            BarChart barChart1 = (BarChart) this.getControl("barchartap1");
            barChart1.clearData();
            barChart1.refresh();

            BarChart barChart2 = (BarChart) this.getControl("barchartap2");
            barChart2.clearData();
            barChart2.refresh();

            PieChart ratePieChart = (PieChart) this.getControl("rate_piechartap");
            ratePieChart.clearData();
            ratePieChart.refresh();
            return;
        }

        // 柱形图 各票种
        createInvTypeBarChart(collection);

        // 饼图 报销状态
        createExpenseStatusPieChart(collection);

        // 饼图 当期可抵扣进项税
        createInputTaxPieChart(collection);

        // 饼图 税率分析
        createTaxRatePieChart();

        // 柱形图 采集方式分析
        createCollectTypeBarChart(collection);

        // 柱形图 进项税额分析
        createInputDeductBarChart(collection);
    }

    // 创建进项税额分析柱形图
    private void createInputDeductBarChart(DynamicObjectCollection collection) {
        // Horizontal stacked bars of deducted versus not-deducted tax per invoice type in 万元.
        // Non-transport types take effective_tax_amount when authenticated ("2" or "3") with
        // purpose and flag "1", or total_tax_amount when authenticate_flag is "0"; transport types
        // split on transport_deduction "1" or "0" instead, and the electronic ordinary type also
        // receives the two ORDINARY_ELECTRON sums computed below.
        BarChart barChart = (BarChart) this.getControl("barchartap2");
        barChart.clearData();
        barChart.setMargin(Position.right, "10%");

        // Parallel lists: index i of deductedDatas, noDeductedDatas and yNames describes the same
        // invoice type, and all three are filled together in enum order by the final pass.
        List<Number> deductedDatas = new ArrayList<>(2);    // 已抵扣金额，万元
        List<Number> noDeductedDatas = new ArrayList<>(2);    // 未抵扣金额，万元
        // A LinkedHashSet keeps insertion order, so axis labels follow the same enum order as the
        // two data lists.
        Set<String> yNames = new LinkedHashSet<>(2);    // 纵坐标Y名称

        // 非交通费 已抵扣 税额
        Map<Long, List<DynamicObject>> groupByNonTransportDeduct = filterNonTransport(collection, Arrays.asList("2", "3"), "1", "1");
        // 非交通费 未抵扣 税额
        Map<Long, List<DynamicObject>> groupByNonTransportNonDeduct = filterNonTransportUn(collection, "0", "1");
        // 交通费 已抵扣 税额
        Map<Long, List<DynamicObject>> groupByTransportDeduct = filterTransport(collection, "1", "1");
        // 交通费 未抵扣 税额
        Map<Long, List<DynamicObject>> groupByTransportNonDeduct = filterTransportUn(collection, "0", "1");

        // 电子普票已抵扣
        BigDecimal ordinaryElectronDeduct = collection.stream()
                .filter(inv -> (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(inv.getLong("invoice_type"))
                        && Arrays.asList("2", "3").contains(inv.getString("authenticate_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_purpose"))
                        && StringUtils.equals("1", inv.getString("deduction_flag"))))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .map(c -> c.getBigDecimal("effective_tax_amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 电子普票未抵扣
        BigDecimal ordinaryElectronNonDeduct =
                collection.stream().filter(inv -> (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(inv.getLong("invoice_type"))
                        && StringUtils.equals("0", inv.getString("authenticate_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_flag"))))
                        .filter(inv -> inv.getBigDecimal("total_tax_amount") != null)
                        .map(c -> c.getBigDecimal("total_tax_amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 每个标签先放非交通费 再放交通费
        Map<String, Map<String, BigDecimal>> resultMap = new HashMap<>(1);

        // First pass over non-transport types: each sum is divided by 10000 to 4 places with
        // HALF_UP, so 123456.78 yuan becomes 12.3457; a type is kept only if either amount is
        // above zero, keyed by its display name.
        Arrays.stream(InputInvoiceTypeEnum.values()).forEach(c -> {
            BigDecimal inputTaxAmountDeduct = BigDecimal.ZERO;
            // get returns null for a type without matching rows, which isNotEmpty treats as empty,
            // so the amount stays zero.
            if (CollectionUtils.isNotEmpty(groupByNonTransportDeduct.get(c.getCode()))) {
                inputTaxAmountDeduct = groupByNonTransportDeduct.get(c.getCode()).stream().map(k -> k.getBigDecimal("effective_tax_amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(10000), 4, BigDecimal.ROUND_HALF_UP);
            }

            BigDecimal inputTaxAmountNonDeduct = BigDecimal.ZERO;
            if (CollectionUtils.isNotEmpty(groupByNonTransportNonDeduct.get(c.getCode()))) {
                inputTaxAmountNonDeduct = groupByNonTransportNonDeduct.get(c.getCode()).stream().map(k -> k.getBigDecimal("total_tax_amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(10000), 4, BigDecimal.ROUND_HALF_UP);
            }

            if (inputTaxAmountDeduct.compareTo(BigDecimal.ZERO) > 0
                    || inputTaxAmountNonDeduct.compareTo(BigDecimal.ZERO) > 0) {
                Map<String, BigDecimal> tempMap = new HashMap<>(2);
                tempMap.put("Deduct", inputTaxAmountDeduct);
                tempMap.put("NonDeduct", inputTaxAmountNonDeduct);
                // Keyed by display name so the final pass can fetch each type's pair by name while
                // walking the enum.
                resultMap.put(c.getName(), tempMap);
            }
        });

        // Second pass over transport types: sums stay in yuan and formatAmount then applies the
        // same division to 4 places; the two filters list different enum constants, so this pass
        // fills entries for other type names rather than replacing the first pass's.
        Arrays.stream(InputInvoiceTypeEnum.values()).forEach(c -> {
            BigDecimal inputTaxAmountDeduct = BigDecimal.ZERO;
            if (CollectionUtils.isNotEmpty(groupByTransportDeduct.get(c.getCode()))) {
                inputTaxAmountDeduct = groupByTransportDeduct.get(c.getCode()).stream()
                        .map(k -> k.getBigDecimal("effective_tax_amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // The ORDINARY_ELECTRON deducted total is folded into that type's bar; it selects rows
            // by authenticate_flag, deduction_purpose and deduction_flag rather than by
            // transport_deduction.
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(c.getCode())) {
                inputTaxAmountDeduct = inputTaxAmountDeduct.add(ordinaryElectronDeduct);
            }

            BigDecimal inputTaxAmountNonDeduct = BigDecimal.ZERO;
            if (CollectionUtils.isNotEmpty(groupByTransportNonDeduct.get(c.getCode()))) {
                inputTaxAmountNonDeduct = groupByTransportNonDeduct.get(c.getCode()).stream().map(k -> k.getBigDecimal("total_tax_amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }

            // Likewise on the not-deducted side, where electronic ordinary rows with
            // authenticate_flag "0" contribute their total_tax_amount.
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(c.getCode())) {
                inputTaxAmountNonDeduct = inputTaxAmountNonDeduct.add(ordinaryElectronNonDeduct);
            }

            BigDecimal formatAmountDeduct = formatAmount(inputTaxAmountDeduct, 4);
            BigDecimal formatAmountNonDeduct = formatAmount(inputTaxAmountNonDeduct, 4);

            // A type whose two rounded amounts are both zero gets no bar; at 4 places of 万元 a
            // total under 0.5 yuan rounds to 0.0000 (0.4 / 10000 = 0.00004), while 0.5 yuan gives
            // 0.0001 and is kept.
            if (formatAmountDeduct.compareTo(BigDecimal.ZERO) > 0
                    || formatAmountNonDeduct.compareTo(BigDecimal.ZERO) > 0) {
                Map<String, BigDecimal> tempMap = new HashMap<>(2);
                tempMap.put("Deduct", formatAmountDeduct);
                tempMap.put("NonDeduct", formatAmountNonDeduct);
                resultMap.put(c.getName(), tempMap);
            }
        });

        // No type has any amount: the already cleared chart is refreshed so it shows nothing, and
        // no axes or series are created.
        if (MapUtils.isEmpty(resultMap)) {
            // 清空图表数据
            barChart.refresh();
            return;
        }

        // The final pass sets bar order to enum order, because resultMap is a HashMap with no
        // defined iteration order.
        Arrays.stream(InputInvoiceTypeEnum.values())
                .filter(type -> MapUtils.isNotEmpty(resultMap.get(type.getName())))
                .forEach(c -> {
                    yNames.add(c.getName());
                    Map<String, BigDecimal> v = resultMap.get(c.getName());
                    deductedDatas.add(v.get("Deduct"));
                    noDeductedDatas.add(v.get("NonDeduct"));
                });

        boolean isShowTitle = false;
        barChart.setShowTitle(isShowTitle);    // 是否显示图表标题

        boolean isShowTooltip = true;
        barChart.setShowTooltip(isShowTooltip);    // 显示提示框

        boolean isShowLegend = true;
        barChart.setShowLegend(isShowLegend);    // 显示图例

        // Horizontal layout: invoice types on the category Y axis and tax on the value X axis;
        // with inverse set below, the first enum type is drawn at the top.
        Axis y = barChart.createYAxis("票种", AxisType.category);    // 添加Y轴
        Axis x = barChart.createXAxis("税额(万元)", AxisType.value);  // 添加X轴

        // Labels come from yNames, which lines up by index with both data arrays.
        y.setPropValue("data", yNames.toArray());    // 设置Y轴数据

        // 设置Y轴刻度文字
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show", Boolean.TRUE);
        yAxisLabel.put("color", "#666666");
        y.setPropValue("axisLabel", yAxisLabel);

        // 设置Y轴反向
        y.setPropValue("inverse", Boolean.TRUE);

        // 设置X轴标题文字颜色
        Map<String, Object> xNameTextStyle = new HashMap<>(1);
        xNameTextStyle.put("color", "#999999");
        x.setPropValue("nameTextStyle", xNameTextStyle);

        // 设置X轴刻度文字
        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show", Boolean.TRUE);
        xAxisLabel.put("color", "#999999");
        x.setPropValue("axisLabel", xAxisLabel);

        BarSeries barSeries = barChart.createBarSeries("已抵扣\t\t\t\t");    // 添加一支柱形系列
        // A type that has only a not-deducted amount still has a zero here, which keeps both
        // series the same length as the labels.
        barSeries.setData(deductedDatas.toArray(new Number[deductedDatas.size()]));    // 设置柱形数据
        barSeries.setStack("金额");
        barSeries.setBarWidth("15");
        barSeries.setColor("#40A9FF");

        // One Label instance with values hidden is shared by both series.
        Label label = new Label();
        label.setShow(false);
        barSeries.setLabel(label);

        // The shared stack "金额" places this segment after the deducted one on the same bar, so bar
        // length equals deducted plus not-deducted; the trailing tabs are part of the series name
        // shown in the legend.
        BarSeries barSeries1 = barChart.createBarSeries("未抵扣\t\t\t\t");    // 添加一支柱形系列
        barSeries1.setData(noDeductedDatas.toArray(new Number[noDeductedDatas.size()]));    // 设置柱形数据
        barSeries1.setStack("金额");
        barSeries1.setBarWidth("15");
        barSeries1.setColor("#FFC53D");
        barSeries1.setLabel(label);

        Map<String, Object> textStyle = new HashMap<>(1);
        textStyle.put("color", "#666666");
        barChart.setLegendPropValue("textStyle", textStyle);
        barChart.setLegendPropValue("top", "42");   // 与上方距离

        Boolean show = Boolean.FALSE;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        y.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        y.setPropValue("splitLine", splitLine);

        // 刷新图表数据
        barChart.refresh();
    }

    /**
     * Transport-set rows (five types) whose transport_deduction and deduction_flag equal the given
     * codes and that have total_tax_amount, grouped by invoice_type; the caller sums
     * total_tax_amount, so a row missing it is dropped here instead of passing null into the
     * BigDecimal reduce.
     */
    private Map<Long, List<DynamicObject>> filterTransportUn(List<DynamicObject> invoiceList, String transportDeduction, String deductionFlag) {
        LinkedHashSet<Long> transportation = new LinkedHashSet<>(5);
        transportation.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        transportation.add(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.BOAT_INVOICE.getCode());

        Map<Long, List<DynamicObject>> groupByInvoiceType = invoiceList.stream()
                .filter(inv -> transportation.contains(inv.getLong("invoice_type"))
                        && StringUtils.equals(transportDeduction, inv.getString("transport_deduction"))
                        && StringUtils.equals(deductionFlag, inv.getString("deduction_flag")))
                .filter(inv -> inv.getBigDecimal("total_tax_amount") != null)
                .collect(Collectors.groupingBy(x -> x.getLong("invoice_type")));

        return groupByInvoiceType;
    }

    /**
     * Same selection as filterTransportUn but requiring effective_tax_amount, the field the caller
     * sums on the deducted side; the caller passes "1" and "1".
     */
    private Map<Long, List<DynamicObject>> filterTransport(List<DynamicObject> invoiceList, String transportDeduction, String deductionFlag) {
        LinkedHashSet<Long> transportation = new LinkedHashSet<>(5);
        transportation.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        transportation.add(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.BOAT_INVOICE.getCode());

        Map<Long, List<DynamicObject>> groupByInvoiceType = invoiceList.stream()
                .filter(inv -> transportation.contains(inv.getLong("invoice_type"))
                        && StringUtils.equals(transportDeduction, inv.getString("transport_deduction"))
                        && StringUtils.equals(deductionFlag, inv.getString("deduction_flag")))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .collect(Collectors.groupingBy(x -> x.getLong("invoice_type")));

        return groupByInvoiceType;
    }

    /**
     * Non-transport rows (six types) matched on one authenticate_flag code plus deduction_flag and
     * kept only with total_tax_amount; the caller passes "0" and "1".
     */
    private Map<Long, List<DynamicObject>> filterNonTransportUn(List<DynamicObject> invoiceList, String authenticateFlag, String deductionFlag) {
        LinkedHashSet<Long> untransportation = new LinkedHashSet<>(5);
        untransportation.add(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        untransportation.add(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode());
        untransportation.add(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode());
        untransportation.add(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode());
        untransportation.add(InputInvoiceTypeEnum.HGJKS.getCode());
        untransportation.add(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());

        Map<Long, List<DynamicObject>> groupByInvoiceType = invoiceList.stream()
                .filter(inv -> untransportation.contains(inv.getLong("invoice_type"))
                        && StringUtils.equals(authenticateFlag, inv.getString("authenticate_flag"))
                        && StringUtils.equals(deductionFlag, inv.getString("deduction_flag")))
                .filter(inv -> inv.getBigDecimal("total_tax_amount") != null)
                .collect(Collectors.groupingBy(x -> x.getLong("invoice_type")));

        return groupByInvoiceType;
    }

    /**
     * Non-transport rows whose authenticate_flag is any of the given codes and whose
     * deduction_purpose and deduction_flag match, kept only with effective_tax_amount; the caller
     * passes ["2", "3"], "1" and "1".
     */
    private Map<Long, List<DynamicObject>> filterNonTransport(List<DynamicObject> invoiceList, List<String> authenticateFlags, String deductionPurpose, String deductionFlag) {
        LinkedHashSet<Long> untransportation = new LinkedHashSet<>(5);
        untransportation.add(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        untransportation.add(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode());
        untransportation.add(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode());
        untransportation.add(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode());
        untransportation.add(InputInvoiceTypeEnum.HGJKS.getCode());
        untransportation.add(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());

        Map<Long, List<DynamicObject>> groupByInvoiceType = invoiceList.stream()
                .filter(inv -> untransportation.contains(inv.getLong("invoice_type"))
                        && authenticateFlags.contains(inv.getString("authenticate_flag"))
                        && StringUtils.equals(deductionPurpose, inv.getString("deduction_purpose"))
                        && StringUtils.equals(deductionFlag, inv.getString("deduction_flag")))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .collect(Collectors.groupingBy(x -> x.getLong("invoice_type")));

        return groupByInvoiceType;
    }

    /**
     * Pie of how many tax-rate rows fall at each rate across five invoice families whose rates sit
     * in different detail entities: motor invoices are read at header level (containItems false),
     * the others per item. The five DataSets are unioned, grouped by rounded rate, counted into
     * rate_num and summed into amount; slices use the count, not the amount.
     */
    private void createTaxRatePieChart() {
        Long[] ordinaryArray = {
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),   // 普票电子
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),  // 普票
                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode()    // 普票卷票
        };
        DataSet ordinaryDataSet = getTaxRateDataSet(ordinaryArray, "rim_inv_ordinary", Boolean.TRUE);

        Long[] specialArray = {
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),   // 纸质专票
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),    // 电子专票
        };
        DataSet specialDataSet = getTaxRateDataSet(specialArray, "rim_inv_special", Boolean.TRUE);

        Long[] electricArray = {
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),   // 数电普票
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()    // 数电专票
        };
        DataSet electricDataSet = getTaxRateDataSet(electricArray, "rim_inv_electric", Boolean.TRUE);

        Long[] tollArray = {InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()};  // 通行费电子发票
        DataSet tollDataSet = getTaxRateDataSet(tollArray, "rim_inv_toll", Boolean.TRUE);

        Long[] motorArray = {InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()};   // 机动车发票
        DataSet motorDataSet = getTaxRateDataSet(motorArray, "rim_inv_motor", Boolean.FALSE);

        // union relies on every DataSet exposing the same rate and amount columns, which both
        // branches of getTaxRateDataSet produce.
        DataSet dataSet = ordinaryDataSet.union(specialDataSet, electricDataSet, tollDataSet, motorDataSet)
                .select("rate, amount")
                .groupBy(new String[]{"rate"})
                .count("rate_num")
                .sum("amount")
                .finish();

        // Materialises the grouped DataSet as plain DynamicObjects so each row can be read by
        // column name.
        ORM orm = ORM.create();
        DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(dataSet);
        List<ItemValue> itemValueList = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            BigDecimal rate = dynamicObject.getBigDecimal("rate");
            String rateStr = null;
            BigDecimal amountYuan = dynamicObject.getBigDecimal("amount");
            BigDecimal amountWanyuan = amountYuan.divide(new BigDecimal(10000)).setScale(3, BigDecimal.ROUND_HALF_UP);

            // BigDecimal.equals also compares scale, so only a zero whose scale is 0 is skipped
            // here; a zero carrying decimals, such as 0.000, continues and becomes the 0税率 slice
            // below.
            if (BigDecimal.ZERO.equals(rate)) {
                continue;
            }
            // The rate is a fraction: 0.13 times 100 is 13.00, one decimal gives "13.0", shown as
            // "13.0%"; 0.065 gives "6.5%".
            rateStr = rate.multiply(new BigDecimal(100)).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
            if ("0.0".equals(rateStr)) {
                rateStr = "0税率";
            } else {
                rateStr = rateStr.concat("%");
            }
            // Slice value is the number of grouped rows at this rate, produced by
            // count("rate_num").
            Number rateNum = dynamicObject.getInt("rate_num");
            ItemValue itemValue = new ItemValue(rateStr, rateNum);

            itemValueList.add(itemValue);
        }

        // With no usable rate the pie is neither cleared nor refreshed here, so it keeps what it
        // last showed.
        if (!CollectionUtils.isEmpty(itemValueList)) {
            createPieChart("rate_piechartap", itemValueList.toArray(new ItemValue[0]), "税率");
        }
    }

    /**
     * 获取 税率分析数据集
     *
     * @param invoiceTypeArray 票种数组
     * @param entityName       明细实体名称
     * @param containItems     是否有明细
     */
    private DataSet getTaxRateDataSet(Long[] invoiceTypeArray, String entityName, Boolean containItems) {
        // copy() leaves mainInvoiceFilter as it was; only the returned filter carries the
        // invoice_type IN condition for this family.
        QFilter mainInvoiceFilter = getqFilter();
        QFilter mainInvoiceTypeFilter = mainInvoiceFilter.copy().and("invoice_type", "in", invoiceTypeArray);

        // Grouping on serial_no alone reduces the matching invoices to distinct serial numbers,
        // which drive the join below.
        DataSet mainInvoiceRate = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", "serial_no", mainInvoiceTypeFilter.toArray(), null)
                .groupBy(new String[]{"serial_no"}).finish();

        // The detail query has no filter of its own, so org, date and type scoping comes only from
        // the inner join with mainInvoiceRate; grouping on serial_no, tax_rate and tax_amount
        // collapses rows that repeat all three into one.
        if (containItems) {
            DataSet itemTaxRate = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "serial_no,items.tax_rate as tax_rate, items.tax_amount as tax_amount", null, null)
                    .groupBy(new String[]{"serial_no", "tax_rate", "tax_amount"}).finish();

            // Rates are rounded to three decimals, so 0.13 and 0.1300 fall into the same group
            // later; amount carries the line's tax_amount.
            DataSet dataSet = mainInvoiceRate.join(itemTaxRate).on("serial_no", "serial_no").select(new String[]{"round(tax_rate, 3) as rate", "tax_amount as amount"}).finish();
            return dataSet;
        } else {
            // Header-level variant: the entity's own tax_rate and total_tax_amount, renamed
            // tax_amount so both branches return identical columns.
            DataSet taxRate = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "serial_no, tax_rate, total_tax_amount as tax_amount", null, null)
                    .groupBy(new String[]{"serial_no", "tax_rate", "tax_amount"}).finish();

            DataSet dataSet = mainInvoiceRate.join(taxRate).on("serial_no", "serial_no").select(new String[]{"round(tax_rate,3) as rate", "tax_amount as amount"}).finish();
            return dataSet;
        }
    }

    /**
     * Pie of deductible input tax in 万元 over five categories: VAT special invoices, toll invoices,
     * passenger transport, customs payment documents and motor invoices. Special, toll, motor and
     * customs rows need authenticate_flag "2" or "3" with deduction_flag and deduction_purpose
     * "1"; transport rows need transport_deduction and deduction_flag "1". Each sum is divided by
     * 10000 to 4 places.
     */
    private void createInputTaxPieChart(DynamicObjectCollection collection) {
        // 增值税专用发票
        // 单位统一为万元
        BigDecimal vatInputTaxAmount = collection.stream()
                .filter(inv -> (Arrays.asList(
                        InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),    // 电子专票
                        InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),    // 纸质专票
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()    // 数电专票
                ).contains(inv.getLong("invoice_type"))
                        && Arrays.asList("2", "3").contains(inv.getString("authenticate_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_purpose"))))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .map(c -> c.getBigDecimal("effective_tax_amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(10000), 4, BigDecimal.ROUND_HALF_UP);

        // 交通费 另一个字段计算
        LinkedHashSet<Long> transportation = new LinkedHashSet<>(5);
        transportation.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        transportation.add(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.BOAT_INVOICE.getCode());
        BigDecimal transTaxAmount = collection.stream()
                .filter(inv -> (transportation.contains(inv.getLong("invoice_type"))
                        && StringUtils.equals("1", inv.getString("transport_deduction"))
                        && StringUtils.equals("1", inv.getString("deduction_flag"))))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .map(c -> c.getBigDecimal("effective_tax_amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(10000), 4, BigDecimal.ROUND_HALF_UP);

        // 通行费发票 机动车发票 海关缴款书
        Map<Long, List<DynamicObject>> groupByInvoiceType = collection.stream()
                .filter(inv -> (Arrays.asList(
                        InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),   // 通行费电子
                        InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),   // 机动车发票
                        InputInvoiceTypeEnum.HGJKS.getCode()    // 海关缴款书
                ).contains(inv.getLong("invoice_type"))
                        && Arrays.asList("2", "3").contains(inv.getString("authenticate_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_purpose"))))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .collect(Collectors.groupingBy(x -> x.getLong("invoice_type")));

        // Array position fixes slice and legend order as special, toll, transport, customs, motor;
        // slots are filled out of sequence, but all five are set, with zero for an empty category.
        ItemValue[] itemValues = new ItemValue[5];
        itemValues[0] = new ItemValue("增值税专用发票", vatInputTaxAmount, "#40A9FF");
        itemValues[2] = new ItemValue("旅客运输", transTaxAmount, "#FFC53D");

        BigDecimal tollTaxAmount = BigDecimal.ZERO;
        BigDecimal motorTaxAmount = BigDecimal.ZERO;
        BigDecimal hgjksTaxAmount = BigDecimal.ZERO;

        // groupByInvoiceType has at most three keys; each sum lands in its own variable, and a
        // type absent from the map keeps zero.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupByInvoiceType.entrySet()) {
            Long invoiceType = entry.getKey();
            BigDecimal inputTaxAmount = entry.getValue().stream()
                    .map(c -> c.getBigDecimal("effective_tax_amount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add)
                    .divide(BigDecimal.valueOf(10000), 4, BigDecimal.ROUND_HALF_UP);

            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
                tollTaxAmount = inputTaxAmount;
            } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                motorTaxAmount = inputTaxAmount;
            } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                hgjksTaxAmount = inputTaxAmount;
            }
        }
        itemValues[1] = new ItemValue("通行费发票", tollTaxAmount, "#73D13D");
        itemValues[4] = new ItemValue("机动车发票", motorTaxAmount, "#45DAD1");
        itemValues[3] = new ItemValue("海关缴款书", hgjksTaxAmount, "#6682F5");

        createPieChart(PIECHARTAP1, itemValues, "金额（万元）");
    }

    /**
     * Pie of invoice counts per expense status for the four statuses branched on below; rows with
     * a blank status, or with a status outside these four, are not counted.
     */
    private void createExpenseStatusPieChart(DynamicObjectCollection collection) {
        Map<String, List<DynamicObject>> groupByExpenseStatus = collection.stream()
                .filter(c -> StringUtils.isNotBlank(c.getString("expense_status")))
                .collect(Collectors.groupingBy(x -> x.getString("expense_status")));
        // No row has a status: the method returns before touching the pie, so it is neither
        // cleared nor refreshed here.
        if (MapUtils.isEmpty(groupByExpenseStatus)) {
            return;
        }

        // AtomicInteger acts as a mutable holder the forEach lambda can write to, since plain
        // local ints used there would have to be effectively final.
        AtomicInteger notReimbursedCnt = new AtomicInteger(0);  // 待报销
        AtomicInteger underReviewCnt = new AtomicInteger(0);    // 审批中
        AtomicInteger reimbursedCnt = new AtomicInteger(0);    // 已报销
        AtomicInteger recordedCnt = new AtomicInteger(0);    // 已入账

        // Walking the enum rather than the map sets each of the four counters, to zero when its
        // status has no rows.
        Arrays.stream(ExpenseStatusEnum.values()).forEach(c -> {
            int count = 0;
            if (CollectionUtils.isNotEmpty(groupByExpenseStatus.get(c.getCode()))) {
                count = groupByExpenseStatus.get(c.getCode()).size();
            }

            if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.NOT_REIMBURSED.getCode())) {
                notReimbursedCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.UNDER_REVIEW.getCode())) {
                underReviewCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.REIMBURSED.getCode())) {
                reimbursedCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.RECORDED.getCode())) {
                recordedCnt.set(count);
            }
        });

        // Fixed slice order and colours; a status with a zero count still gets an entry.
        ItemValue[] itemValues = new ItemValue[4];
        itemValues[0] = new ItemValue(ExpenseStatusEnum.NOT_REIMBURSED.getName(), notReimbursedCnt.get(), "#40A9FF");
        itemValues[1] = new ItemValue(ExpenseStatusEnum.UNDER_REVIEW.getName(), underReviewCnt.get(), "#73D13D");
        itemValues[2] = new ItemValue(ExpenseStatusEnum.REIMBURSED.getName(), reimbursedCnt.get(), "#FFC53D");
        itemValues[3] = new ItemValue(ExpenseStatusEnum.RECORDED.getName(), recordedCnt.get(), "#6682F5");

        createPieChart(PIECHARTAP, itemValues, "数量（张）");
    }

    /**
     * Chart filter, built anew on each call: delete equal to "1" for the selected organisations,
     * limited to the chosen date range on the field picked by statistics_type, plus the
     * check-status rule from config.
     */
    private QFilter getqFilter() {
        //获取组织
        List<Long> orgList = getOrgList();

        // Same base condition that setInputDataCount starts from, so fields and charts cover the
        // same kind of rows apart from dates.
        QFilter filters = new QFilter("delete", "=", "1");
        filters.and("org_id", "in", orgList);

        // statistics_type must be non-null, since a switch on a null String throws
        // NullPointerException; values other than "1", "2" and "3" keep invoice_date.
        String statisticsType = (String) this.getModel().getValue("statistics_type");
        String filed = "invoice_date";
        switch (statisticsType) {
            case "1":
                // 发票日期
                filed = "invoice_date";
                break;
            case "2":
                // 采集日期
                filed = "createtime";
                break;
            case "3":
                // 认证完成时间
                filed = "authenticate_time";
                break;
            default:
                break;
        }
        // setDateRange appends to this same filter through and() and returns nothing, so the
        // conditions must be added before the filter is returned.
        setDateRange(filters, filed);

        setRimConfigFilters(filters);
        return filters;
    }

    /**
     * Horizontal bars of invoice counts per collection method, one per CollectTypeEnum value that
     * has rows, in enum order, with each count printed at the bar's right end.
     */
    private void createCollectTypeBarChart(DynamicObjectCollection collection) {
        BarChart barChart = (BarChart) this.getControl("barchartap1");
        barChart.clearData();
        barChart.setMargin(Position.right, "8%");

        List<Number> invoiceDatas = new ArrayList<>(2);
        List<String> yNames = new ArrayList<>(2);    // 纵轴Y名称

        // Rows with a blank collect_type count toward no bar.
        Map<String, List<DynamicObject>> groupByCollectType = collection.stream()
                .filter(c -> StringUtils.isNotBlank(c.getString("collect_type")))
                .collect(Collectors.groupingBy(x -> x.getString("collect_type")));

        // return inside forEach only skips this enum value, like continue in a loop.
        Arrays.stream(CollectTypeEnum.values()).forEach(c -> {
            if (CollectionUtils.isEmpty(groupByCollectType.get(c.getCode()))) {
                return;
            }
            yNames.add(c.getName());
            // Bar value is the number of rows with this collect_type, added with its label so
            // index i of both lists matches.
            invoiceDatas.add(groupByCollectType.get(c.getCode()).size());
        });

        boolean isShowTitle = false;
        barChart.setShowTitle(isShowTitle);    // 是否显示图表标题

        boolean isShowTooltip = true;
        barChart.setShowTooltip(isShowTooltip);    // 显示提示框

        Axis y = barChart.createYAxis("采集方式", AxisType.category);    // 添加Y轴
        Axis x = barChart.createXAxis("票次(张)", AxisType.value);  // 添加X轴

        y.setPropValue("data", yNames.toArray());    // 设置Y轴数据

        // 设置Y轴刻度文字
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show", Boolean.TRUE);
        yAxisLabel.put("color", "#666666");
        y.setPropValue("axisLabel", yAxisLabel);

        // 设置Y轴反向
        y.setPropValue("inverse", Boolean.TRUE);

        // 设置X轴标题文字颜色
        Map<String, Object> xNameTextStyle = new HashMap<>(1);
        xNameTextStyle.put("color", "#999999");
        x.setPropValue("nameTextStyle", xNameTextStyle);

        // 设置X轴刻度文字
        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show", Boolean.TRUE);
        xAxisLabel.put("color", "#999999");
        x.setPropValue("axisLabel", xAxisLabel);

        BarSeries barSeries = barChart.createBarSeries("数量");    // 添加一支柱形系列
        barSeries.setData(invoiceDatas.toArray(new Number[invoiceDatas.size()]));    // 设置柱形数据
        barSeries.setBarWidth("15");
        barSeries.setColor("#6682F5");

        Label label = new Label();
        label.setShow(true);
        label.setPosition(Position.right);
        label.setColor("#666666");
        barSeries.setLabel(label);

        Boolean show = Boolean.FALSE;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        y.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        y.setPropValue("splitLine", splitLine);

        // 刷新图表数据
        barChart.refresh();
    }

    /**
     * Vertical bars of invoice counts per invoice type, one per InputInvoiceTypeEnum value with at
     * least one row, in enum order; type names longer than four characters are broken into lines
     * by splitString.
     */
    private void createInvTypeBarChart(DynamicObjectCollection collection) {
        BarChart barChart = (BarChart) this.getControl("barchartap");
        barChart.clearData();

        List<Number> invoiceDatas = new ArrayList<>(2);
        List<String> xNames = new ArrayList<>(2);    // 横轴X名称

        // Grouping key is invoice_type read as a long; the blank check reads the same field as a
        // string first.
        Map<Long, List<DynamicObject>> groupByInvoiceType = collection.stream()
                .filter(c -> StringUtils.isNotBlank(c.getString("invoice_type")))
                .collect(Collectors.groupingBy(x -> x.getLong("invoice_type")));

        // Both lists grow together, so bar i always matches label i.
        Arrays.stream(InputInvoiceTypeEnum.values()).forEach(c -> {
            if (CollectionUtils.isEmpty(groupByInvoiceType.get(c.getCode()))) {
                return;
            }
            xNames.add(splitString(c.getName()));
            invoiceDatas.add(groupByInvoiceType.get(c.getCode()).size());
        });

        boolean isShowTitle = false;
        barChart.setShowTitle(isShowTitle);    // 是否显示图表标题

        boolean isShowTooltip = true;
        barChart.setShowTooltip(isShowTooltip);    // 显示提示框

        Axis x = barChart.createXAxis("票种", AxisType.category);    // 添加X轴
        Axis y = barChart.createYAxis("数量(张)", AxisType.value);  // 添加Y轴

        x.setPropValue("data", xNames.toArray());    // 设置X轴数据

        // 设置X轴刻度文字
        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show", Boolean.TRUE);
        xAxisLabel.put("color", "#999999");
        x.setPropValue("axisLabel", xAxisLabel);

        // 设置Y轴标题文字颜色
        Map<String, Object> yNameTextStyle = new HashMap<>(1);
        yNameTextStyle.put("color", "#999999");
        y.setPropValue("nameTextStyle", yNameTextStyle);

        // 设置Y轴刻度文字
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show", Boolean.TRUE);
        yAxisLabel.put("color", "#999999");
        y.setPropValue("axisLabel", yAxisLabel);
        BarSeries barSeries = barChart.createBarSeries("数量");    // 添加一支柱形系列
        barSeries.setData(invoiceDatas.toArray(new Number[invoiceDatas.size()]));    // 设置柱形数据
        barSeries.setBarWidth("30");

        Label label = new Label();
        label.setShow(false);
        barSeries.setLabel(label);

        Boolean show = Boolean.FALSE;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        x.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        x.setPropValue("splitLine", splitLine);

        // 刷新图表数据
        barChart.refresh();
    }

    /**
     * Shared pie renderer: clears the control named by pieFlag, applies a fixed layout (vertical
     * circle-icon legend on the right from 65% width, pie centred at 42%/46% with radius 83%),
     * labels each slice with its percentage, names the series with unit and refreshes; the
     * caller's array order becomes the slice order.
     */
    private void createPieChart(String pieFlag, ItemValue[] itemValues, String unit) {
        PieChart pieChart = (PieChart) this.getControl(pieFlag);
        pieChart.clearData();

        boolean isShowTitle = false;
        boolean isShowTooltip = true;
        pieChart.setShowTitle(isShowTitle);
        pieChart.setShowTooltip(isShowTooltip);
        // Legend visibility reuses isShowTooltip, which is true.
        pieChart.setShowLegend(isShowTooltip);    // 显示图例
        pieChart.setLegendAlign(XAlign.right, YAlign.center);    // 图例对齐方式
        pieChart.setMargin(Position.right, "80px");    // 右边距

        pieChart.setMargin(Position.top, "60px");
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("icon", "circle");
        pieChart.setLegendPropValue("left", "65%");

        Map<String, Object> textStyle = new HashMap<>(1);
        textStyle.put("color", "#666666");  // 图例文本颜色
        pieChart.setLegendPropValue("textStyle", textStyle);
        Map<String, Object> itemStyle = new HashMap<>(1);
        itemStyle.put("borderWidth", "5");
        pieChart.setLegendPropValue("itemStyle", itemStyle);

        PieSeries pieSeries = pieChart.createPieSeries(unit);
        pieSeries.setRadius("83%");    // 半径
        pieSeries.setCenter("42%", "46%");    // 中心点
        pieSeries.setData(itemValues);

        Label pieLabel = new Label();
        pieLabel.setShow(true);
        pieLabel.setPosition(Position.top);
        pieLabel.setFormatter("{d}%");   // 显示百分比
        pieSeries.setLabel(pieLabel);

        pieChart.refresh();
    }

    /**
     * 横坐标字符 分行
     */
    private String splitString(String value) {
        // Breaks a label into lines of at most four characters, each followed by a newline. rowN
        // is a double, so a partial last line still runs: a 10-character name gives rowN 2.5 and i
        // = 0, 1, 2 with lines of 4, 4 and 2 characters. Up to four characters (rowN ≤ 1) comes
        // back unchanged; exactly 8 gives two lines, each ending in a newline.
        StringBuilder ret = new StringBuilder();
        int maxLength = 4;
        double valLength = value.length();
        double rowN = valLength / maxLength;
        if (rowN > 1) {
            for (int i = 0; i < rowN; i++) {
                String temp = "";
                int start = i * maxLength;
                int end = start + maxLength;
                // Clamps the last slice to the string's end so substring never reaches past it.
                if (end > valLength) {
                    end = (int) valLength;
                }
                temp = value.substring(start, end) + "\n";
                ret.append(temp);
            }
            return ret.toString();
        }

        return value;
    }

    /**
     * 设置时间范围
     */
    private void setDateRange(QFilter filters, String filed) {
        // Adds a range on the field named by filed according to radiogroup: "1" from today's
        // midnight to now, "2" this week, "3" this month, "4" from DateUtils' three-month start to
        // now, "5" the custom pickers; any other value adds no date condition.
        String radioGroup = (String) this.getModel().getValue("radiogroup");

        if (StringUtils.equals("1", radioGroup)) {
            // 今天
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Moves today to 00:00:00; milliseconds are not reset, so the start keeps the current
            // millisecond value.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            filters.and(filed, ">=", calendar.getTime());
            filters.and(filed, "<=", new Date());
        } else if (StringUtils.equals("2", radioGroup)) {
            // 本周
            filters.and(filed, ">=", DateUtils.getFirstDayOfWeek());
            filters.and(filed, "<=", DateUtils.getLastDayOfWeek());
        } else if (StringUtils.equals("3", radioGroup)) {
            // 本月
            filters.and(filed, ">=", DateUtils.getFirstDateOfMonth(new Date()));
            filters.and(filed, "<=", DateUtils.getLastDateOfMonth(new Date()));
        } else if (StringUtils.equals("4", radioGroup)) {
            // 近3个月
            filters.and(filed, ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
            filters.and(filed, "<=", new Date());
        } else if (StringUtils.equals("5", radioGroup)) {
            // Custom range: the end is moved to 23:59:59 of end_date so the whole last day
            // matches; when end_date is null the calendar stays on the current time, making the
            // end 23:59:59 today.
            Date beginDate = (Date) this.getModel().getValue("begin_date");
            Date endDate = (Date) this.getModel().getValue("end_date");
            Calendar calendar = Calendar.getInstance();
            if (endDate != null) {
                calendar.setTime(endDate);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 59);
            filters.and(filed, ">=", beginDate);
            filters.and(filed, "<=", calendar.getTime());
        }
    }

    /**
     * Fills the six summary fields; unlike the chart filter it applies no date range or statistics
     * type, only delete "1", the organisations and the check-status rule, so these totals cover
     * all dates and stay the same when the range changes.
     */
    private void setInputDataCount() {
        //获取组织
        List<Long> orgList = getOrgList();

        QFilter filters = new QFilter("delete", "=", "1");
        filters.and("org_id", "in", orgList);

        setRimConfigFilters(filters);

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no, invoice_type, expense_status, total_amount, effective_tax_amount, authenticate_flag, deduction_purpose, deduction_flag, transport_deduction, collect_type", filters.toArray());
        // No rows: all six fields are reset to zero so none keeps figures from an earlier
        // organisation.
        if (CollectionUtils.isEmpty(collection)) {
            setInputDataCountZero();    // 统计数据重置为0
            return;
        }

        // 发票数
        this.getModel().setValue("total_inv_count", collection.size());

        // serial_no of every row, passed to queryAttachIds to find attachments linked directly to
        // these invoices.
        List<String> serialNos = collection.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());

        List<String> attachIds = queryAttachIds(orgList, serialNos);

        this.getModel().setValue("total_attach_count", attachIds.size());

        // 统计增值税票与非增值税票
        List<Long> vatInvoiceTypes = Arrays.asList(
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),   // 普票电子
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),        // 专票电子
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),          // 普票纸质
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),           // 专票纸质
                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(),           // 普票卷票
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),           // 通行费电子发票
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),           // 机动车发票
                InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode(),     // 二手车发票
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),       // 数电普票
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()         // 数电专票
        );

        // A row counts as VAT when its type is one of the ten listed; every other row is non-VAT
        // by subtraction, so the two counts always add up to total_inv_count.
        long totalVatCount = collection.stream()
                .filter(c -> vatInvoiceTypes.contains(c.getLong("invoice_type"))).count();

        long totalNonVatCount = collection.size() - totalVatCount;

        this.getModel().setValue("total_vat_count", totalVatCount);
        this.getModel().setValue("total_non_vat_count", totalNonVatCount);

        // 开票金额
        BigDecimal totalAmount = collection.stream()
                .filter(inv -> inv.getBigDecimal("total_amount") != null)
                .map(c -> c.getBigDecimal("total_amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 抵扣税额
        // 旅客运输
        LinkedHashSet<Long> transportation = new LinkedHashSet<>(5);
        transportation.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        transportation.add(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        transportation.add(InputInvoiceTypeEnum.BOAT_INVOICE.getCode());
        BigDecimal transportDeduct = collection.stream()
                .filter(inv -> (transportation.contains(inv.getLong("invoice_type"))
                        && StringUtils.equals("1", inv.getString("transport_deduction"))
                        && StringUtils.equals("1", inv.getString("deduction_flag"))))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .map(c -> c.getBigDecimal("effective_tax_amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 非旅客运输
        LinkedHashSet<Long> untransportation = new LinkedHashSet<>(5);
        untransportation.add(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        untransportation.add(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode());
        untransportation.add(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode());
        untransportation.add(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode());
        untransportation.add(InputInvoiceTypeEnum.HGJKS.getCode());
        untransportation.add(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        BigDecimal nonTransportDeduct = collection.stream()
                .filter(inv -> untransportation.contains(inv.getLong("invoice_type"))
                        && Arrays.asList("2", "3").contains(inv.getString("authenticate_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_purpose"))
                        && StringUtils.equals("1", inv.getString("deduction_flag")))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .map(c -> c.getBigDecimal("effective_tax_amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 电子普票已抵扣
        BigDecimal ordinaryElectronDeduct = collection.stream()
                .filter(inv -> (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(inv.getLong("invoice_type"))
                        && Arrays.asList("2", "3").contains(inv.getString("authenticate_flag"))
                        && StringUtils.equals("1", inv.getString("deduction_purpose"))
                        && StringUtils.equals("1", inv.getString("deduction_flag"))))
                .filter(inv -> inv.getBigDecimal("effective_tax_amount") != null)
                .map(c -> c.getBigDecimal("effective_tax_amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Deducted tax is transport rows (transport_deduction "1") plus non-transport rows
        // (authenticated "2" or "3", purpose "1") plus authenticated electronic ordinary rows with
        // purpose "1", all on effective_tax_amount and deduction_flag "1".
        BigDecimal totalDeductionAmount = transportDeduct.add(nonTransportDeduct).add(ordinaryElectronDeduct);
        // Both figures are shown in 万元 to two places, so 1234567.89 yuan becomes 123.46.
        this.getModel().setValue("total_amount", formatAmount(totalAmount, 2));
        this.getModel().setValue("total_deduction_amount", formatAmount(totalDeductionAmount, 2));


    }

    /**
     * Reads the multi-select org field, where each entry's fbasedataid_id is an organisation id;
     * an empty selection falls back to the request's current organisation, so the IN condition is
     * never built from an empty list.
     */
    private List<Long> getOrgList() {
        List<Long> orgList = new ArrayList<>();
        DynamicObjectCollection orgCollection = (DynamicObjectCollection) this.getModel().getValue("org");
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(orgCollection)) {
            for (int i = 0; i < orgCollection.size(); i++) {
                orgList.add(orgCollection.get(i).getLong("fbasedataid_id"));
            }
        } else {
            orgList.add(RequestContext.get().getOrgId());
        }
        return orgList;
    }

    /**
     * 根据配置参数，设置过滤条件
     */
    private void setRimConfigFilters(QFilter filters) {
        // When show_uncheck is blank or "0", only rows with check_status "1" are kept; any other
        // value adds no condition.
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        // 待点验数据，是否展示到采集箱及其它地方
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }
        // 需要过滤点验状态
        if (!needShow) {
            filters.and("check_status", "=", "1");
        }
    }

    /**
     * 查询报销单及发票关联的附件ID（去重）
     */
    private List<String> queryAttachIds(List<Long> orgIds, List<String> serialNos) {
        // Collects attachment ids from rim_attach_relation for relation_type "1" or "2" in two
        // ways: links to any expense of the given organisations, and links whose relation_id is
        // one of the invoice serial numbers; the expense side is limited neither by date nor by
        // the invoices found.
        QFilter expFilter = new QFilter("orgid", "in", orgIds);
        DynamicObjectCollection expCollection = QueryServiceHelper.query("rim_expense", "expense_id", expFilter.toArray());
        // Expense ids are read as strings and used as the IN values of the first relation query.
        List<String> expenseIds = expCollection.stream().map(c -> c.getString("expense_id")).collect(Collectors.toList());

        QFilter relFilter1 = new QFilter("expense_id", "in", expenseIds);
        relFilter1.and("relation_type", "in", Arrays.asList("1", "2"));
        DynamicObjectCollection relCollection1 = QueryServiceHelper.query("rim_attach_relation", "attach_id", relFilter1.toArray());

        QFilter relFilter2 = new QFilter("relation_id", "in", serialNos);
        relFilter2.and("relation_type", "in", Arrays.asList("1", "2"));
        DynamicObjectCollection relCollection2 = QueryServiceHelper.query("rim_attach_relation", "attach_id", relFilter2.toArray());

        List<String> attachIds1 = relCollection1.stream().map(c -> c.getString("attach_id")).collect(Collectors.toList());
        List<String> attachIds2 = relCollection2.stream().map(c -> c.getString("attach_id")).collect(Collectors.toList());
        attachIds1.addAll(attachIds2);
        // distinct keeps an attachment once even when it is reached through both an expense and an
        // invoice, in first-seen order.
        return attachIds1.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Zero state for an empty count query; amounts are set as BigDecimal zero, matching the type
     * setInputDataCount writes.
     */
    private void setInputDataCountZero() {
        this.getModel().setValue("total_inv_count", 0);
        this.getModel().setValue("total_attach_count", 0);
        this.getModel().setValue("total_vat_count", 0);
        this.getModel().setValue("total_non_vat_count", 0);
        this.getModel().setValue("total_amount", BigDecimal.ZERO);
        this.getModel().setValue("total_deduction_amount", BigDecimal.ZERO);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reloads only what a change affects: org rebuilds fields and charts, while radiogroup,
        // dates and statistics_type rebuild the charts only, since the summary fields ignore them;
        // the values below are read after the change has reached the model.
        String fieldKey = e.getProperty().getName();

        String radioGroup = (String) this.getModel().getValue("radiogroup");
        Date beginDate = (Date) this.getModel().getValue("begin_date");
        Date endDate = (Date) this.getModel().getValue("end_date");

        if (StringUtils.equals("org", fieldKey)) {
            //设置组织筛选条件
            DynamicObjectCollection orgCollection = (DynamicObjectCollection) this.getModel().getValue("org");
            // An emptied org selection shows a warning and skips the reload, so the board keeps
            // its previous data.
            if (orgCollection == null || orgCollection.size() == 0) {
                this.getView().showTipNotification("组织不能为空");
                return;
            }

            setInputDataCount();
            setInputInvoiceData();
        } else if (StringUtils.equals("radiogroup", fieldKey)) {
            // 单选组更改
            if (StringUtils.equals("5", radioGroup)) {
                return;
            }

            // 清空时间选择框
            this.getModel().setValue("begin_date", null);
            this.getModel().setValue("end_date", null);

            setInputInvoiceData();
        } else if (Arrays.asList("begin_date", "end_date").contains(fieldKey)
                && beginDate != null && endDate != null) {
            // 选择开始时间、结束时间
            // 默认点选自定义并请求数据
            this.getModel().setValue("radiogroup", "5");

            setInputInvoiceData();
        } else if (StringUtils.equals("statistics_type", fieldKey)) {
            // 根据采集日期、发票日期、认证完成时间 统计
            setInputInvoiceData();
        }
    }

    /**
     * Converts yuan to 万元: null gives zero, otherwise amount / 10000 rounded HALF_UP to
     * scaleLength places, so 56789 at scale 2 gives 5.68.
     */
    public BigDecimal formatAmount(BigDecimal amount, int scaleLength) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        // 格式化 单位/万
        return amount.divide(new BigDecimal(10000), scaleLength, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 设置F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Looks up the organisations this user holds for the rim_input_data_board form and the
        // given permission item; unless the user holds all organisations, an id IN filter limits
        // the F7 list to those organisations.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_input_data_board", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            // The filter is appended to the list's existing QFilters, so it narrows whatever the
            // F7 list already filters.
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }
}

// 苍穹平台(Cosmic)的替身：图表控件。插件建坐标轴与系列、设属性，整张图（坐标轴、系列及其数据、各属性）随每次改动记到视图上。
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Axis> yAxes = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(this, name, type);
        xAxes.add(a);
        changed();
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(this, name, type);
        yAxes.add(a);
        changed();
        return a;
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(name));
    }

    protected <S extends Series> S add(S s) {
        s.setChart(this);
        series.add(s);
        changed();
        return s;
    }

    private void prop(String name, Object value) {
        props.put(name, value);
        changed();
    }

    public void setMargin(Position position, String value) {
        prop("margin." + position.name(), value);
    }

    public void setShowLegend(boolean show) {
        prop("showLegend", show);
    }

    public void setShowTitle(boolean show) {
        prop("showTitle", show);
    }

    public void setShowTooltip(boolean show) {
        prop("showTooltip", show);
    }

    public void setLegendVertical(boolean vertical) {
        prop("legend.vertical", vertical);
    }

    public void setLegendPropValue(String name, Object value) {
        prop("legend." + name, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legend.x", x.name());
        prop("legend.y", y.name());
    }

    public void addTooltip(String name, Object value) {
        prop("tooltip." + name, value);
    }

    /** 清掉坐标轴与系列（属性留着）。 */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
        changed();
    }

    /** 把整张图记到视图上（改动时已随即记下）。 */
    public void refresh() {
        changed();
    }

    /** 替身自有：整张图记到视图上。 */
    void changed() {
        record("xAxis", maps(xAxes));
        record("yAxis", maps(yAxes));
        List<Map<String, Object>> list = new ArrayList<>();
        series.forEach(s -> list.add(s.toMap()));
        record("series", list);
        record("props", new LinkedHashMap<>(props));
    }

    private static List<Map<String, Object>> maps(List<Axis> axes) {
        List<Map<String, Object>> list = new ArrayList<>();
        axes.forEach(a -> list.add(a.toMap()));
        return list;
    }
}

// 苍穹平台(Cosmic)的替身：图表的数据系列（名称、类型、数据与其余属性），改动随即记到所属图表的视图上。
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Series {
    private Chart chart;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<Object> data = new ArrayList<>();
    private Label label;

    protected Series(String name, ChartType type) {
        props.put("name", name);
        props.put("type", type.name());
    }

    void setChart(Chart chart) {
        this.chart = chart;
    }

    public void setType(ChartType type) {
        setPropValue("type", type.name());
    }

    public void setData(Number[] values) {
        data.clear();
        data.addAll(Arrays.asList(values));
        chart.changed();
    }

    public void setData(ItemValue[] values) {
        data.clear();
        for (ItemValue v : values) {
            data.add(v == null ? null : v.toMap());
        }
        chart.changed();
    }

    public void addData(String name, Number value) {
        data.add(new ItemValue(name, value).toMap());
        chart.changed();
    }

    public void setItemColor(String color) {
        setPropValue("itemColor", color);
    }

    public void setAnimationDuration(int duration) {
        setPropValue("animationDuration", duration);
    }

    public void setLabel(Label label) {
        this.label = label;
        chart.changed();
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
        chart.changed();
    }

    /** 替身自有：记到视图上的样子。 */
    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>(props);
        if (label != null) {
            m.put("label", label.toMap());
        }
        m.put("data", new ArrayList<>(data));
        return m;
    }
}

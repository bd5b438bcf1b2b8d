// 苍穹平台(Cosmic)的替身：图表的数据系列（名称、类型、数据与其余属性）。
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Series {
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<Object> data = new ArrayList<>();

    protected Series(String name, ChartType type) {
        props.put("name", name);
        props.put("type", type.name());
    }

    public void setType(ChartType type) {
        props.put("type", type.name());
    }

    public void setData(Number[] values) {
        data.clear();
        data.addAll(Arrays.asList(values));
    }

    public void setData(ItemValue[] values) {
        data.clear();
        for (ItemValue v : values) {
            data.add(v == null ? null : v.toMap());
        }
    }

    public void addData(String name, Number value) {
        data.add(new ItemValue(name, value).toMap());
    }

    public void setItemColor(String color) {
        props.put("itemColor", color);
    }

    public void setAnimationDuration(int duration) {
        props.put("animationDuration", duration);
    }

    public void setLabel(Label label) {
        props.put("label", label.toMap());
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    /** 替身自有：记到视图上的样子。 */
    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>(props);
        m.put("data", new ArrayList<>(data));
        return m;
    }
}

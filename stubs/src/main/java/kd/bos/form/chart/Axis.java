// 苍穹平台(Cosmic)的替身：图表的坐标轴（名称、类型、类目与其余属性）。
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        props.put("name", name);
        props.put("type", type.name());
    }

    public void setCategorys(String[] categorys) {
        props.put("data", Arrays.asList(categorys));
    }

    public void setCategorys(List<String> categorys) {
        props.put("data", categorys);
    }

    public void setInterval(Number interval) {
        props.put("interval", interval);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    /** 替身自有：记到视图上的样子。 */
    Map<String, Object> toMap() {
        return new LinkedHashMap<>(props);
    }
}

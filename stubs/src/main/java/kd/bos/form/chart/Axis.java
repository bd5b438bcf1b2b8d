// 苍穹平台(Cosmic)的替身：图表的坐标轴（名称、类型、类目与其余属性），改动随即记到所属图表的视图上。
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final Chart chart;
    private final Map<String, Object> props = new LinkedHashMap<>();

    Axis(Chart chart, String name, AxisType type) {
        this.chart = chart;
        props.put("name", name);
        props.put("type", type.name());
    }

    public void setCategorys(String[] categorys) {
        setPropValue("data", Arrays.asList(categorys));
    }

    public void setCategorys(List<String> categorys) {
        setPropValue("data", categorys);
    }

    public void setInterval(Number interval) {
        setPropValue("interval", interval);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
        chart.changed();
    }

    /** 替身自有：记到视图上的样子。 */
    Map<String, Object> toMap() {
        return new LinkedHashMap<>(props);
    }
}

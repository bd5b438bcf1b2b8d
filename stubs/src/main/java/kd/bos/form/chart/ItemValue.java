// 苍穹平台(Cosmic)的替身：饼图等的一个数据项（名称、值、颜色）。
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemValue {
    private String name;
    private Number value;
    private String color;

    public ItemValue(String name, Number value) {
        this(name, value, null);
    }

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    /** 替身自有：记到视图上的样子。 */
    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("value", value);
        if (color != null) {
            m.put("color", color);
        }
        return m;
    }
}

// 苍穹平台(Cosmic)的替身：图表系列的数据标签（是否显示、位置、颜色、格式）。
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Label {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setShow(boolean show) {
        props.put("show", show);
    }

    public void setPosition(Position position) {
        props.put("position", position.name());
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setFormatter(String formatter) {
        props.put("formatter", formatter);
    }

    /** 替身自有：记到视图上的样子。 */
    Map<String, Object> toMap() {
        return new LinkedHashMap<>(props);
    }
}

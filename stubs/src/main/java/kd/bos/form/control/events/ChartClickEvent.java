// 苍穹平台(Cosmic)的替身：图表点击事件（点中的系列与数据项）。
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private final String seriesName;
    private final String name;
    private final Object value;

    public ChartClickEvent(Object source, String seriesName, String name, Object value) {
        super(source);
        this.seriesName = seriesName;
        this.name = name;
        this.value = value;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

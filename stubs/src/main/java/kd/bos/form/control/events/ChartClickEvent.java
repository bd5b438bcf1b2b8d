// 苍穹平台(Cosmic)的替身：图表点击事件（点中的数据项名称）。
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private final String name;

    public ChartClickEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

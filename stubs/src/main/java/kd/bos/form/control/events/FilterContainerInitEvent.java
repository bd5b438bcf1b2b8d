// 苍穹平台(Cosmic)的替身：过滤容器初始化事件（报表的过滤面板）。
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {

    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}

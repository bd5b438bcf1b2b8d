// 苍穹平台(Cosmic)的替身：列表过滤面板初始化的事件参数。
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {

    public FilterContainerInitArgs(Object source) {
        super(source);
    }
}

// 苍穹平台(Cosmic)的替身：生成报表过滤信息之前的事件。
package kd.bos.report.events;

import java.util.EventObject;

public class CreateFilterInfoEvent extends EventObject {

    public CreateFilterInfoEvent(Object source) {
        super(source);
    }
}

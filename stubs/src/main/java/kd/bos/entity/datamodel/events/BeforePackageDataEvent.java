// 苍穹平台(Cosmic)的替身：列表取完数、格式化之前的事件，事件源是列表模型（kd.bos.mvc.list.ListModel）。
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforePackageDataEvent extends EventObject {

    public BeforePackageDataEvent(Object source) {
        super(source);
    }
}

// 苍穹平台(Cosmic)的替身：移动端列表的下拉刷新事件，事件源是该列表控件。
package kd.bos.form.control.events;

import java.util.EventObject;

public class PullRefreshEvent extends EventObject {

    public PullRefreshEvent(Object source) {
        super(source);
    }
}

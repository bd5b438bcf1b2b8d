// 苍穹平台(Cosmic)的替身：按钮等控件的点击监听，事件源是被点的控件。
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}

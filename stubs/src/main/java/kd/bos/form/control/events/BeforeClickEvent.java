// 苍穹平台(Cosmic)的替身：点击前事件，事件源是被点的控件。
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {

    public BeforeClickEvent(Object source) {
        super(source);
    }
}

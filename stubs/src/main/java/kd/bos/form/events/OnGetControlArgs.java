// 苍穹平台(Cosmic)的替身：取控件的事件参数；布局里没有的（动态加的）控件由插件给出（替身的视图不发这个事件，给出的控件没有谁读）。
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
    private final String key;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setControl(Control control) {
    }
}

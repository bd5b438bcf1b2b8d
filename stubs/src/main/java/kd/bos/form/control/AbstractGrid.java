// 苍穹平台(Cosmic)的替身：表格控件基类。选中的行记在视图上（"selectRows"）。
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("hyperLink", listener);
    }

    public EntryState getEntryState() {
        Object rows = recorded("selectRows");
        return new EntryState(rows instanceof int[] ? (int[]) rows : new int[0]);
    }
}

// 苍穹平台(Cosmic)的替身：表格控件基类。选中的行与焦点行记在视图上（"selectRows"、"focusRow"），行点击、超链接的监听登记在视图上。
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("hyperLink", listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen("rowClick", listener);
    }

    public int[] getSelectRows() {
        Object rows = recorded("selectRows");
        return rows instanceof int[] ? ((int[]) rows).clone() : new int[0];
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        record("selectRows", rows.clone());
        record("focusRow", focusRow);
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }
}

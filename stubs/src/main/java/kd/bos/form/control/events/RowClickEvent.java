// 苍穹平台(Cosmic)的替身：表格（分录、卡片分录）的行点击事件，事件源是该表格控件。
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}

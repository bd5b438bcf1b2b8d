// 苍穹平台(Cosmic)的替身：分录加行后的事件参数（插入的行号）。
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {
    private final int insertRow;

    public AfterAddRowEventArgs(Object source, int insertRow) {
        super(source);
        this.insertRow = insertRow;
    }

    public int getInsertRow() {
        return insertRow;
    }
}

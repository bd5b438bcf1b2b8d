// 苍穹平台(Cosmic)的替身：分录加行后的事件参数（分录与插入的行号）。
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {
    private final String entryKey;
    private final int insertRow;

    public AfterAddRowEventArgs(Object source, String entryKey, int insertRow) {
        super(source);
        this.entryKey = entryKey;
        this.insertRow = insertRow;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getInsertRow() {
        return insertRow;
    }
}

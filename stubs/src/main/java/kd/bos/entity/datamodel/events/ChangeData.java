// 苍穹平台(Cosmic)的替身：一处值的变化（旧值、新值；所在数据行与行号没有谁读）。
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;

    /**
     * Drops dataEntity and rowIndex; the platform class keeps both.
     */
    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}

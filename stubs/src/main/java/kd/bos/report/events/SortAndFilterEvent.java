// 苍穹平台(Cosmic)的替身：报表某列是否可排序、可过滤的设置事件（替身不发这个事件，设的没有谁读）。
package kd.bos.report.events;

import java.util.EventObject;

public class SortAndFilterEvent extends EventObject {

    public SortAndFilterEvent(Object source) {
        super(source);
    }

    public void setSort(boolean sort) {
    }

    public void setFilter(boolean filter) {
    }
}

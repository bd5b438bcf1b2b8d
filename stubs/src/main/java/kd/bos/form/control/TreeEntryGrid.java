// 苍穹平台(Cosmic)的替身：树形分录表格（行可折叠、按行隐藏操作列的按钮、聚焦单元格），设的都记在视图上。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }

    public void focusCell(int row, String fieldKey) {
        record("focusCell", row + ":" + fieldKey);
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        record("hideOperateItems:" + operationColumnKey + "[" + row + "]", new ArrayList<>(itemKeys));
    }
}

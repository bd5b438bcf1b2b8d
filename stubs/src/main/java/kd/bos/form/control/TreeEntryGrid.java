// 苍穹平台(Cosmic)的替身：树形分录表格（行可折叠、按行隐藏操作列的按钮、聚焦单元格），设的都记在视图上；
// 它所在的视图的模型由此知道该分录是树形的（插入的行为下级行）。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import standin.DataModel;

public class TreeEntryGrid extends EntryGrid {

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view != null && view.getModel() instanceof DataModel) {
            ((DataModel) view.getModel()).declareTree(key);
        }
    }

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

// 苍穹平台(Cosmic)的替身：表格的前端状态（选中的行）。
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}

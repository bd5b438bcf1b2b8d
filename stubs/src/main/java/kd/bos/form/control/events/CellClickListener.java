// 苍穹平台(Cosmic)的替身：表格单元格点击（单击、双击）的监听。
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}

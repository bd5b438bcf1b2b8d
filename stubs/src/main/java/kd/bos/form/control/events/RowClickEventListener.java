// 苍穹平台(Cosmic)的替身：表格行点击的监听。
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}

// 苍穹平台(Cosmic)的替身：表格绑定数据的监听。
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}

// 苍穹平台(Cosmic)的替身：列表行双击的监听。
package kd.bos.list.events;

public interface ListRowClickListener {

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}

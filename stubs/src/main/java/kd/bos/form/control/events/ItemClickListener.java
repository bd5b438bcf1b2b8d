// 苍穹平台(Cosmic)的替身：工具栏按钮项的点击监听。
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}

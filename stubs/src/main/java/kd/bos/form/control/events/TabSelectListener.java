// 苍穹平台(Cosmic)的替身：页签切换的监听。
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}

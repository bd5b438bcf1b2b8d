// 苍穹平台(Cosmic)的替身：超链接点击的监听。
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}

// 苍穹平台(Cosmic)的替身：基础资料选择（F7）打开前的监听。
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}

// 苍穹平台(Cosmic)的替身：过滤面板中 F7 打开前的监听。
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}

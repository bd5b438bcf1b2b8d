// 苍穹平台(Cosmic)的替身：文本标签。
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        record("text", text);
    }
}

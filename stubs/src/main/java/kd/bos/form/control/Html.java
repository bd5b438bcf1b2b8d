// 苍穹平台(Cosmic)的替身：HTML 控件（平台的方法名即 setConent）。
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String content) {
        record("content", content);
    }
}

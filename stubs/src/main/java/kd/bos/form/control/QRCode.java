// 苍穹平台(Cosmic)的替身：二维码控件（二维码的内容地址）。
package kd.bos.form.control;

public class QRCode extends Control {

    public void setUrl(String url) {
        record("url", url);
    }
}

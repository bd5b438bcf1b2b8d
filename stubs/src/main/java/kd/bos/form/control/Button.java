// 苍穹平台(Cosmic)的替身：按钮。
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {

    public void addUploadListener(UploadListener listener) {
        listen("upload", listener);
    }
}

// 苍穹平台(Cosmic)的替身：多图片控件（可上传）。
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class ImageList extends Control {

    public void addUploadListener(UploadListener listener) {
        listen("upload", listener);
    }
}

// 苍穹平台(Cosmic)的替身：工具栏（按钮项点击、上传）。
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        listen("itemClick", listener);
    }

    public void addUploadListener(UploadListener listener) {
        listen("upload", listener);
    }
}

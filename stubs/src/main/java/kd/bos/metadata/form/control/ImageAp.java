// 苍穹平台(Cosmic)的替身：图片的布局元数据（图片地址、缩放）。
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    public void setImageKey(String imageKey) {
        props.put("imageKey", imageKey);
    }

    public void setImageZoom(boolean imageZoom) {
        props.put("imageZoom", imageZoom);
    }
}

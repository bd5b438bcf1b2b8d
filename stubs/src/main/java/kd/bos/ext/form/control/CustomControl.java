// 苍穹平台(Cosmic)的替身：自定义控件；记下送给前端的数据。
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        record("data", data);
    }
}

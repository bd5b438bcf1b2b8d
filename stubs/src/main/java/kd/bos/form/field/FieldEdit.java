// 苍穹平台(Cosmic)的替身：字段编辑控件（标识即字段名）；设的标题记在视图上。
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }

    public void setCaption(LocaleString caption) {
        record("caption", caption == null ? null : caption.toString());
    }
}

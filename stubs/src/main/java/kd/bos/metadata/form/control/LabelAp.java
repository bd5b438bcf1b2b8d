// 苍穹平台(Cosmic)的替身：文本标签的布局元数据。
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        props.put("autoTextWrap", autoTextWrap);
    }

    public void setLineHeight(String lineHeight) {
        props.put("lineHeight", lineHeight);
    }

    public void setLabelStyle(String labelStyle) {
        props.put("labelStyle", labelStyle);
    }
}

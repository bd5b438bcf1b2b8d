// 苍穹平台(Cosmic)的替身：打开样式中的内联尺寸（宽、高）；替身不显示表单，设的尺寸没有谁读。
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The width is dropped here; the platform applies it to the opened form.
     */
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}

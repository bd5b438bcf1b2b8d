// 苍穹平台(Cosmic)的替身：表单的打开样式（方式；目标容器、内联样式、自定义参数没有谁读）。
package kd.bos.form;

import java.util.Map;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * Ignored in this stub; the platform opens the form in the container with this key.
     */
    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss style) {
    }

    public void setCustParam(Map<String, String> params) {
    }
}

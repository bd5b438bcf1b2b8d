// 苍穹平台(Cosmic)的替身：表单的打开样式（方式、目标容器）。
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private String inlineStyleCss;
    private final Map<String, String> custParams = new LinkedHashMap<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(String inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss style) {
        this.inlineStyleCss = "width:" + style.getWidth() + ";height:" + style.getHeight();
    }

    public void setCustParam(Map<String, String> params) {
        custParams.putAll(params);
    }
}

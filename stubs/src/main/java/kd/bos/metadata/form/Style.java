// 苍穹平台(Cosmic)的替身：控件的样式（边框、内边距、外边距）。
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private final Map<String, Object> parts = new LinkedHashMap<>();

    public void setBorder(Border border) {
        parts.put("b", border.toMap());
    }

    public void setPadding(Padding padding) {
        parts.put("p", padding.toMap());
    }

    public void setMargin(Margin margin) {
        parts.put("m", margin.toMap());
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(parts);
    }
}

// 苍穹平台(Cosmic)的替身：控件的布局元数据。设的属性在 createControl 时成为给前端的控件描述（id、type、name 与各属性）。
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    private String key;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setWidth(LocaleString width) {
        props.put("w", width == null ? null : width.toString());
    }

    public void setHeight(LocaleString height) {
        props.put("h", height == null ? null : height.toString());
    }

    public void setStyle(Style style) {
        props.put("s", style.toMap());
    }

    public void setForeColor(String foreColor) {
        props.put("fc", foreColor);
    }

    public void setFontSize(int fontSize) {
        props.put("fs", fontSize);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setAlignSelf(String alignSelf) {
        props.put("as", alignSelf);
    }

    public void setCustomeStyles(String customeStyles) {
        props.put("customStyles", customeStyles);
    }

    /** 控件类型名（去掉 Ap 的类名）。 */
    protected String type() {
        String n = getClass().getSimpleName();
        return n.endsWith("Ap") ? n.substring(0, n.length() - 2) : n;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", key);
        m.put("type", type());
        m.putAll(props);
        return m;
    }
}

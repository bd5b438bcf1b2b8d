// 苍穹平台(Cosmic)的替身：容器控件；替身没有表单布局，容器内没有控件。
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    public List<Control> getItems() {
        return new ArrayList<>();
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }

    /** 动态加的控件（布局元数据 createControl 给出的描述）插在已加的第 index 个之前，记在视图上（"items"）。 */
    @SuppressWarnings("unchecked")
    public void insertControls(int index, List<Map<String, Object>> items) {
        Object old = recorded("items");
        List<Map<String, Object>> all = old instanceof List ? new ArrayList<>((List<Map<String, Object>>) old)
            : new ArrayList<>();
        all.addAll(Math.max(0, Math.min(index, all.size())), items);
        record("items", all);
    }
}

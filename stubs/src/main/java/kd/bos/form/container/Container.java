// 苍穹平台(Cosmic)的替身：容器控件；容器内的控件取自表单布局（standin.FormLayout，没有时为空）。
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import standin.FormLayout;

public class Container extends Control {

    /** 容器中的控件：按表单布局（standin.FormLayout）给出，其中的容器为 Container。 */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        if (view instanceof FormView) {
            for (String k : FormLayout.items(view.getFormShowParameter().getFormId(), key)) {
                items.add(((FormView) view).control(k, Container.class));
            }
        }
        return items;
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

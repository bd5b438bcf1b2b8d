// 苍穹平台(Cosmic)的替身：容器的布局元数据，下级控件在 items 中。
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContainerAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setCollapsible(boolean collapsible) {
        props.put("collapsible", collapsible);
    }

    public void setDefaultcollapse(boolean defaultcollapse) {
        props.put("defaultcollapse", defaultcollapse);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(c -> children.add(c.createControl()));
        m.put("items", children);
        return m;
    }
}

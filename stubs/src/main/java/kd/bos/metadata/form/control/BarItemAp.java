// 苍穹平台(Cosmic)的替身：工具栏按钮项的布局元数据（操作、可上传、下拉项）。
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp {
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public void setOperationKey(String operationKey) {
        props.put("operationKey", operationKey);
    }

    public void setUploadable(boolean uploadable) {
        props.put("uploadable", uploadable);
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (!dropdownItems.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>();
            dropdownItems.forEach(d -> items.add(d.toMap()));
            m.put("dropdownItems", items);
        }
        return m;
    }
}

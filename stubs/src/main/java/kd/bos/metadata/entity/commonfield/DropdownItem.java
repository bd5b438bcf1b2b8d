// 苍穹平台(Cosmic)的替身：按钮的下拉项（标识、名称、图标、操作、参数；是否开关项）。
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public class DropdownItem {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public DropdownItem(String key, String name, String imageKey, String operationKey, String param) {
        props.put("id", key);
        props.put("name", name);
        props.put("imageKey", imageKey);
        props.put("operationKey", operationKey);
        props.put("param", param);
    }

    public void setIsSwitch(boolean isSwitch) {
        props.put("isSwitch", isSwitch);
    }

    /** 给前端的描述。 */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(props);
    }
}

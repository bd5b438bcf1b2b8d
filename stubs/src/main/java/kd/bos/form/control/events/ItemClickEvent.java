// 苍穹平台(Cosmic)的替身：工具栏按钮项的点击事件（按钮项与参数；操作标识没有谁读）。
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final Map<String, Object> paramsMap = new HashMap<>();

    /**
     * This stub drops operationKey, while the platform event keeps it.
     */
    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public String getItemKey() {
        return itemKey;
    }
}

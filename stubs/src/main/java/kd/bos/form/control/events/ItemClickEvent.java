// 苍穹平台(Cosmic)的替身：工具栏按钮项的点击事件。
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;
    private final Map<String, Object> paramsMap;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        this(source, itemKey, operationKey, new HashMap<>());
    }

    public ItemClickEvent(Object source, String itemKey, String operationKey, Map<String, Object> paramsMap) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
        this.paramsMap = paramsMap;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}

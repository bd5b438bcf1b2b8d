// 苍穹平台(Cosmic)的替身：子表单关闭后的回调事件（回调标识与子表单返回的数据）。
// 脚本给出的返回数据是 JSON：调用处要的是 HashMap 时给出同内容的 HashMap（子表单 returnDataToParent 的多是 HashMap）。
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.CastSite;

public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        if (returnData instanceof JSONObject && CastSite.expected() == HashMap.class) {
            return new HashMap<String, Object>((Map<String, Object>) returnData);
        }
        return returnData;
    }
}

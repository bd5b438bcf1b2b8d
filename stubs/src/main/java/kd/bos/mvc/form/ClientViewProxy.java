// 苍穹平台(Cosmic)的替身：向前端发指令的代理；指令记在视图上（控件 key 的 "invoke:方法名"）。
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.record(key, "invoke:" + methodName, args);
    }

    /** 发给前端的动作，记在视图上（键 "action"，属性为动作名）。 */
    public void addAction(String action, Map<String, Object> data) {
        view.record("action", action, data);
    }

    public void setEntryProperty(String key, String property, List<Map<String, Object>> data) {
        view.record(key, property, data);
    }
}

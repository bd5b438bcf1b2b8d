// 苍穹平台(Cosmic)的替身：向前端发指令的代理；指令记在视图上（控件 key 的 "invoke:方法名"）。
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.record(key, "invoke:" + methodName, args);
    }
}

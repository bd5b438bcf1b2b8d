// 苍穹平台(Cosmic)的替身：客户端定时回调事件（IFormView.addClientCallBack 登记的标识）。
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// 苍穹平台(Cosmic)的替身：创建列表列之前的事件参数。
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}

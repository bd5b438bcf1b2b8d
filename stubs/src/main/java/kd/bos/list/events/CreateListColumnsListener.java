// 苍穹平台(Cosmic)的替身：创建列表列之前的监听。
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}

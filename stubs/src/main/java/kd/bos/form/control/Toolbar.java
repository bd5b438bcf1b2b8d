// 苍穹平台(Cosmic)的替身：工具栏（按钮项点击、上传）。
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BadgeInfo;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Container {

    public void addItemClickListener(ItemClickListener listener) {
        listen("itemClick", listener);
    }

    public void addUploadListener(UploadListener listener) {
        listen("upload", listener);
    }

    /** 动态加的按钮项（ControlAp.createControl 给出的描述）接在已加的之后。 */
    public void addControls(List<Map<String, Object>> items) {
        insertControls(Integer.MAX_VALUE, items);
    }

    public void setBadgeInfo(String itemKey, BadgeInfo badgeInfo) {
        record("badge." + itemKey, badgeInfo);
    }
}

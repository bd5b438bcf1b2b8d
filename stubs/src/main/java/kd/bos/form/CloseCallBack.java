// 苍穹平台(Cosmic)的替身：子表单关闭时的回调标识（回调发给视图的各插件，给出的插件没有谁读）。
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}

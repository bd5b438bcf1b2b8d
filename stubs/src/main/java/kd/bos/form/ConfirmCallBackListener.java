// 苍穹平台(Cosmic)的替身：确认框关闭后回调的标识（给出的插件没有谁读）。
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}

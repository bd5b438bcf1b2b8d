// 苍穹平台(Cosmic)的替身：操作结果中的一条提示（级别、消息；标题没有谁读）。
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private ErrorLevel level = ErrorLevel.Error;
    private String message;

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
    }
}

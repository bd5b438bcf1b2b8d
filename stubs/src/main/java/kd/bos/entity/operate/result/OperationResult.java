// 苍穹平台(Cosmic)的替身：操作的执行结果（是否成功、消息、各条提示；单据数、成功的主键、是否显示消息没有谁读）。
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBillCount(int billCount) {
    }

    public void setShowMessage(boolean showMessage) {
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }
}

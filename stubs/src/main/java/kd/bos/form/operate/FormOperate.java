// 苍穹平台(Cosmic)的替身：表单上的一次操作（操作标识），执行操作前后事件的事件源。没有操作元数据，一般的操作只触发前后事件。
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** 替身自有：按操作标识给出操作（delete 为删除）。 */
    public static FormOperate of(String operateKey) {
        return "delete".equals(operateKey) ? new Delete(operateKey) : new FormOperate(operateKey);
    }

    /** 替身自有：执行操作本身，结果记进 result。 */
    public void execute(IFormView view, OperationResult result) {
    }
}

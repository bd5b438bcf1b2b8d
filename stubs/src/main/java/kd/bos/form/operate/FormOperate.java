// 苍穹平台(Cosmic)的替身：表单上的一次操作（操作标识），执行操作前后事件的事件源。
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}

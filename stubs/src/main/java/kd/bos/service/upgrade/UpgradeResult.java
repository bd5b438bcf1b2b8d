// 苍穹平台(Cosmic)的替身：升级服务的结果（是否成功、日志）。
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success = true;
    private String log;

    public boolean isSuccess() {
        return success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}

// 苍穹平台(Cosmic)的替身：升级服务，平台执行完升级脚本后调用。
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}

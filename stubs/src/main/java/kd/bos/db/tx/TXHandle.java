// 苍穹平台(Cosmic)的替身：事务句柄。替身的存储不分事务，标记回滚只记下，关闭时无事可做。
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}

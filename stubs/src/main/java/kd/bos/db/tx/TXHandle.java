// 苍穹平台(Cosmic)的替身：事务句柄。替身的存储不分事务，标记回滚与关闭都无事可做。
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}

// 苍穹平台(Cosmic)的替身：事务句柄。标记回滚后，开启该事务的句柄关闭时撤销事务中的保存与删除（standin.Store）。
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Store.Tx tx;

    TXHandle(boolean requiresNew) {
        tx = Store.begin(requiresNew);
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        Store.end(tx);
    }
}

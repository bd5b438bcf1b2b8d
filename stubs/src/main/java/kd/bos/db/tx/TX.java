// 苍穹平台(Cosmic)的替身：开启事务，给出事务句柄。
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}

// 苍穹平台(Cosmic)的替身：开启事务，给出事务句柄；required 在本线程已有事务时加入它，requiresNew 总是新开。
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }
}

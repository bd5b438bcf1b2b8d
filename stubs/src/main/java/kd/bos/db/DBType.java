// 苍穹平台(Cosmic)的替身：数据库类型。替身的数据库是 H2。
package kd.bos.db;

public enum DBType {
    H2(1);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

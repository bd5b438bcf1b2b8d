// 苍穹平台(Cosmic)的替身：QFilter 的比较符常量。
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";

    private QCP() {
    }
}

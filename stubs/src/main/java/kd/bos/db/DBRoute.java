// 苍穹平台(Cosmic)的替身：数据库路由；替身只有一个库，路由不起作用。
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();

    private DBRoute() {
    }

    public static DBRoute of(String route) {
        return new DBRoute();
    }
}

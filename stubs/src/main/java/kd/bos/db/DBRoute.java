// 苍穹平台(Cosmic)的替身：数据库路由；替身只有一个库，路由只记名称。
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");

    private final String route;

    private DBRoute(String route) {
        this.route = route;
    }

    public static DBRoute of(String route) {
        return new DBRoute(route);
    }

    public String getRouteKey() {
        return route;
    }
}

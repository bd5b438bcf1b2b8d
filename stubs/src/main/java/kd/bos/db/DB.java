// 苍穹平台(Cosmic)的替身：原生 SQL，在内存 H2 库上执行（表由随主代码发布的建表脚本创建，见 standin.Database）。
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import standin.Database;

public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Database.class) {
            try (PreparedStatement ps = prepare(Database.connection(), sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (Exception e) {
                throw new IllegalStateException("SQL 执行失败: " + sql, e);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        synchronized (Database.class) {
            try (PreparedStatement ps = prepare(Database.connection(), sql, params)) {
                return ps.execute();
            } catch (SQLException e) {
                throw new IllegalStateException("SQL 执行失败: " + sql, e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (Database.class) {
            try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException("SQL 执行失败: " + sql, e);
            }
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
        }
    }
}

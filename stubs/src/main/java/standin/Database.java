// 替身自有：kd.bos.db.DB 的库——内存 H2。首次使用时执行类路径上各模块随主代码发布的建表脚本 db/schema.sql；
// reset() 清空全部表，开始新的一次运行；select() 供脚本在运行后查看表中的行。
// 平台上实体 x 的记录就是表 t_x 的行：存储中这类实体的保存与删除经 write() 落到同一张表上。
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Enumeration;

import kd.bos.dataentity.entity.DynamicObject;

public final class Database {
    public static final String SCHEMA = "db/schema.sql";
    private static Connection connection;
    /** 表的列（小写）与 JDBC 类型；库中没有的表为空。 */
    private static final Map<String, Map<String, Integer>> COLUMNS = new HashMap<>();

    private Database() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1", "sa", "");
                createTables();
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("内存库无法建立", e);
            }
        }
        return connection;
    }

    private static void createTables() throws SQLException, IOException {
        Enumeration<URL> schemas = Database.class.getClassLoader().getResources(SCHEMA);
        while (schemas.hasMoreElements()) {
            try (InputStream in = schemas.nextElement().openStream(); Statement st = connection.createStatement()) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.replaceAll("--[^\n]*", "").trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }

    /** 执行脚本中的 SQL。 */
    public static synchronized void execute(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL 执行失败: " + sql, e);
        }
    }

    /** 查询，每行为列名（小写）到值的表：脚本的 "select" 在运行后查看原生 SQL 写下的结果。 */
    public static synchronized List<Map<String, Object>> select(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL 查询失败: " + sql, e);
        }
        return rows;
    }

    /**
     * 实体 entity 的记录 pk 存为 stored（null 为删除）：库中有表 t_entity 时该行随之，列 f字段 取记录的字段（引用取主键，
     * f字段_id 为引用字段的主键）。
     */
    public static synchronized void write(String entity, Object pk, DynamicObject stored) {
        String table = "t_" + entity;
        try {
            Map<String, Integer> cols = COLUMNS.get(table);
            if (cols == null) {
                cols = new LinkedHashMap<>();
                try (ResultSet rs = connection().getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
                    while (rs.next()) {
                        cols.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
                    }
                }
                COLUMNS.put(table, cols);
            }
            if (cols.isEmpty()) {
                return;
            }
            try (PreparedStatement ps = connection.prepareStatement("delete from " + table + " where fid = ?")) {
                ps.setObject(1, pk);
                ps.executeUpdate();
            }
            if (stored == null) {
                return;
            }
            try (PreparedStatement ps = connection.prepareStatement("insert into " + table + " (" + String.join(", ", cols.keySet())
                + ") values (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")")) {
                int i = 1;
                for (Map.Entry<String, Integer> c : cols.entrySet()) {
                    ps.setObject(i++, column(stored, c.getKey().substring(1), c.getValue()));
                }
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("写表失败: " + table + " " + pk, e);
        }
    }

    private static Object column(DynamicObject obj, String field, int type) {
        Map<String, Object> values = obj.values();
        Object v = Values.plain(values.containsKey(field) || !field.endsWith("_id") ? values.get(field)
            : values.get(field.substring(0, field.length() - 3)));
        if (type == Types.TIMESTAMP || type == Types.DATE) {
            Date d = Values.toDate(v);
            return d == null ? null : new Timestamp(d.getTime());
        }
        if (type == Types.VARCHAR) {
            return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : Values.toString(v);
        }
        return Values.toBigDecimal(v);
    }

    /** 丢掉整个库，下次使用时按建表脚本重建。 */
    public static synchronized void reset() {
        COLUMNS.clear();
        if (connection != null) {
            execute("drop all objects");
            try {
                connection.close();
            } catch (SQLException e) {
                // 已丢弃
            }
            connection = null;
        }
    }
}

// 替身自有：kd.bos.db.DB 的库——内存 H2。首次使用时执行类路径上各模块随主代码发布的建表脚本 db/schema.sql；
// reset() 清空全部表，开始新的一次运行；select() 供脚本在运行后查看表中的行。
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Enumeration;

public final class Database {
    public static final String SCHEMA = "db/schema.sql";
    private static Connection connection;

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

    /** 丢掉整个库，下次使用时按建表脚本重建。 */
    public static synchronized void reset() {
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

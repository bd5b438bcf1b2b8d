// 替身自有：kd.bos.db.DB 的库——内存 H2。首次使用时执行类路径上各模块随主代码发布的建表脚本 db/schema.sql；
// reset() 清空全部表，开始新的一次运行。
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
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

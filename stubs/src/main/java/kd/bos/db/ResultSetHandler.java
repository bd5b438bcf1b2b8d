// 苍穹平台(Cosmic)的替身：查询结果集的处理回调。
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}

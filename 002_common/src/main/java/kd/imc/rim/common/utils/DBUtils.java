/*
 * Runs raw SQL on the "taxc" route and returns each row as a JSONObject keyed by the upper-cased
 * column label. Callers must read the keys in upper case.
 */
package kd.imc.rim.common.utils;

import java.sql.ResultSetMetaData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 原生 SQL 查询：每行一个 JSONObject，键为大写的列名（别名），调用处（预警、首页汇总任务）按大写读取
 */
public class DBUtils {

    private static final DBRoute ROUTE = DBRoute.of("taxc");

    public static JSONArray queryJSONArray(String sql, Object[] params) {
        return DB.query(ROUTE, sql, params, rs -> {
            JSONArray array = new JSONArray();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // JDBC columns are numbered from 1. Two columns with the same label collapse
                    // into one key holding the later value.
                    row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                array.add(row);
            }
            return array;
        });
    }
}

package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import standin.Database;
import standin.Host;

/** 原生 SQL 在随主代码发布的建表脚本所建的表上执行，结果的键为大写列名（预警、首页汇总任务按此读取）。 */
class DBUtilsTest {

    @Test
    void warningQueriesRunOnTheShippedSchema() {
        Host.reset();
        Database.execute("insert into t_rim_invoice (fid, forg_id, fserial_no, finvoice_date, fcreatetime, fdelete,"
            + " fexpense_status, ftotal_amount) values (1, 7, 'S1', '2023-01-01', '2023-04-01', '1', '1', 10),"
            + " (2, 7, 'S2', '2023-03-20', '2023-04-01', '1', '30', 20), (3, 8, 'S3', '2023-01-01', '2023-04-01', '0', '1', 30)");
        JSONArray beyond60 = DBUtils.queryJSONArray("select forg_id as org, count(1) as count60 from t_rim_invoice"
            + " where DATEDIFF(day, finvoice_date, fcreatetime) > 60 and fdelete = '1'"
            + " and fexpense_status in('1', '30', '60') group by org", new Object[0]);
        assertEquals(1, beyond60.size());
        assertEquals(7L, beyond60.getJSONObject(0).getLongValue("ORG"));
        assertEquals(1, beyond60.getJSONObject(0).getIntValue("COUNT60"));
        JSONArray sums = DBUtils.queryJSONArray("select forg_id as org, sum(ftotal_amount) as total, count(1) as num"
            + " from t_rim_invoice where fdelete = ? and fcreatetime >= ? group by forg_id",
            new Object[]{"1", DateUtils.stringToDate("2023-03-01")});
        JSONObject row = sums.getJSONObject(0);
        assertEquals(30, row.getBigDecimal("TOTAL").intValue());
        assertEquals(2, row.getIntValue("NUM"));
    }
}

package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;

/** 数据集的关联与分组。 */
class DataSetRulesTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.seed(JSON.parseObject("{"
            + "\"rim_invoice\": [{\"id\": 1, \"serial_no\": \"S1\", \"expense_type\": \"T1\", \"total_amount\": 10},"
            + " {\"id\": 2, \"serial_no\": \"S2\", \"expense_type\": \"T1\", \"total_amount\": 5},"
            + " {\"id\": 3, \"serial_no\": \"S3\", \"expense_type\": \"T9\", \"total_amount\": 1}],"
            + "\"rim_expense_type\": [{\"id\": 7, \"number\": \"T1\", \"name\": \"差旅\"},"
            + " {\"id\": 8, \"number\": \"T2\", \"name\": \"办公\"}]}"));
    }

    private static DataSet invoices() {
        return QueryServiceHelper.queryDataSet("t", "rim_invoice", "serial_no, expense_type, total_amount", null, null);
    }

    private static DataSet types() {
        return QueryServiceHelper.queryDataSet("t", "rim_expense_type", "number, name", null, null);
    }

    private static String rows(DataSet ds, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (Row r : ds) {
            for (String f : fields) {
                sb.append(r.get(f)).append(f.equals(fields[fields.length - 1]) ? ";" : ",");
            }
        }
        return sb.toString();
    }

    @Test
    void join() {
        DataSet inner = invoices().join(types()).on("expense_type", "number")
            .select(new String[]{"serial_no", "name as type_name"}).finish();
        assertEquals("S1,差旅;S2,差旅;", rows(inner, "serial_no", "type_name"));
        DataSet left = invoices().join(types(), JoinType.LEFT).on("expense_type", "number")
            .select("serial_no", "name").finish();
        assertEquals("S1,差旅;S2,差旅;S3,null;", rows(left, "serial_no", "name"));
        DataSet right = invoices().join(types(), JoinType.RIGHT).on("expense_type", "number")
            .select(new String[]{"serial_no", "number"}).finish();
        assertEquals("S1,T1;S2,T1;null,T2;", rows(right, "serial_no", "number"));
    }

    @Test
    void groupByWhereOrderByAndAggregates() {
        DataSet g = invoices().groupBy(new String[]{"expense_type"}).sum("total_amount").count("n").finish()
            .orderBy(new String[]{"total_amount desc"});
        assertEquals("T1,15,2;T9,1,1;", rows(g, "expense_type", "total_amount", "n"));
        DataSet copy = invoices();
        assertEquals(false, copy.copy().where("total_amount >= 5 and expense_type = 'T1'").isEmpty());
        assertEquals("2;", rows(copy.where("total_amount >= 5 and expense_type in ('T1')")
            .select("count(1) as c"), "c"));
        Row sum = QueryServiceHelper.queryDataSet("t", "rim_invoice", "sum(total_amount) as s, count(1) as c",
            null, null).next();
        assertEquals(16L, sum.getLong("s"));
        assertEquals(3, sum.getInteger("c"));
    }
}

package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 取数的规则：条件的比较与 and/or、选出字段与别名、引用与分录。 */
class QueryRulesTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.seed(JSON.parseObject("{"
            + "\"bos_org\": [{\"id\": 1, \"number\": \"A01\", \"name\": \"甲\"}],"
            + "\"rim_invoice\": ["
            + " {\"id\": 1, \"serial_no\": \"S1\", \"total_amount\": 100.5, \"invoice_date\": \"2024-01-05\", \"remark\": null,"
            + "  \"org\": {\"_entity\": \"bos_org\", \"id\": 1, \"name\": \"甲\"},"
            + "  \"items\": [{\"goods_name\": \"笔\", \"tax_rate\": 0.13}, {\"goods_name\": \"纸\", \"tax_rate\": 0.06}]},"
            + " {\"id\": 2, \"serial_no\": \"S2\", \"total_amount\": 20, \"invoice_date\": \"2024-02-01\", \"remark\": \"r\","
            + "  \"org\": 1, \"items\": [{\"goods_name\": \"墨\", \"tax_rate\": 0.13}]},"
            + " {\"id\": 3, \"serial_no\": \"X3\", \"total_amount\": 7, \"invoice_date\": \"2024-03-01\", \"remark\": \"\"}]}"));
    }

    private static List<String> serials(QFilter... filters) {
        List<String> out = new ArrayList<>();
        QueryServiceHelper.query("rim_invoice", "serial_no", filters).forEach(o -> out.add(o.getString("serial_no")));
        return out;
    }

    @Test
    void compareTypes() {
        assertEquals(Arrays.asList("S1"), serials(new QFilter("total_amount", ">", 20)));
        assertEquals(Arrays.asList("S1", "S2"), serials(new QFilter("total_amount", ">=", "20")));
        assertEquals(Arrays.asList("X3"), serials(new QFilter("total_amount", "<", 20L)));
        assertEquals(Arrays.asList("S2", "X3"), serials(new QFilter("total_amount", "<=", 20)));
        assertEquals(Arrays.asList("S2", "X3"), serials(new QFilter("serial_no", "!=", "S1")));
        assertEquals(Arrays.asList("S1", "X3"), serials(new QFilter("id", "in", new long[]{1, 3})));
        assertEquals(Arrays.asList("S2"), serials(new QFilter("id", "not in", Arrays.asList(1L, 3L))));
        assertEquals(Arrays.asList("S1", "S2"), serials(new QFilter("serial_no", "like", "S%")));
        assertEquals(Arrays.asList("S1"), serials(new QFilter("remark", "is null", null)));
        assertEquals(Arrays.asList("S2", "X3"), serials(new QFilter("remark", "is not null", null)));
        assertEquals(Arrays.asList("S2", "X3"),
            serials(new QFilter("invoice_date", ">", new java.util.GregorianCalendar(2024, 0, 31).getTime())));
    }

    @Test
    void andOrAndSeveralFilters() {
        QFilter f = new QFilter("serial_no", "=", "S1").or(new QFilter("serial_no", "=", "S2"))
            .and(new QFilter("total_amount", ">", 50));
        assertEquals(Arrays.asList("S1"), serials(f));
        assertEquals(Arrays.asList("S2"), serials(new QFilter("total_amount", ">", 10), new QFilter("remark", "=", "r")));
    }

    @Test
    void selectedFieldsAliasesAndReferences() {
        DynamicObject one = QueryServiceHelper.queryOne("rim_invoice", "id, org.name as org_name, org.id, org",
            new QFilter[]{new QFilter("org.name", "=", "甲"), new QFilter("serial_no", "=", "S2")});
        assertEquals("甲", one.getString("org_name"));
        assertEquals(1L, one.getLong("org.id"));
        assertEquals(1L, one.get("org"));
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(2L, "rim_invoice");
        assertEquals("A01", loaded.getDynamicObject("org").getString("number"));
        assertNull(QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[]{new QFilter("id", "=", 9)}));
    }

    @Test
    void entryRows() {
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice",
            "serial_no, items.goods_name as goods, round(items.tax_rate, 2) * 100 as rate",
            new QFilter[]{new QFilter("items.tax_rate", "=", 0.13)}, "goods desc");
        assertEquals(2, rows.size());
        assertEquals("笔", rows.get(0).getString("goods"));
        assertEquals(0, rows.get(0).getBigDecimal("rate").compareTo(new java.math.BigDecimal(13)));
        // 没有分录行的记录也出一行
        assertEquals(4, QueryServiceHelper.query("rim_invoice", "items.id", null).size());
        DynamicObject[] withPaper = BusinessDataServiceHelper.load("rim_invoice", "id",
            new QFilter[]{new QFilter("items.goods_name", "=", "纸")});
        assertEquals(1, withPaper.length);
        assertEquals(2, withPaper[0].getDynamicObjectCollection("items").size());

        DynamicObject inv = withPaper[0];
        inv.getDynamicObjectCollection("items").addNew().set("goods_name", "尺");
        SaveServiceHelper.save(new DynamicObject[]{inv});
        assertEquals(3, BusinessDataServiceHelper.loadSingle(1L, "rim_invoice").getDynamicObjectCollection("items").size());
        assertEquals(2, DeleteServiceHelper.delete("rim_invoice", new QFilter[]{new QFilter("serial_no", "like", "S%")}));
        assertEquals(Arrays.asList("X3"), serials());
    }
}

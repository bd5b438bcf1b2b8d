// 苍穹平台(Cosmic)的替身：按字段分组的数据集，sum/count/max/min 加聚合列，finish 得到数据集。
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import standin.Expr;
import standin.Values;

public class GroupbyDataSet {
    private final String[] fields;
    private final List<Row> rows;
    private final List<Expr.Column> columns = new ArrayList<>();

    GroupbyDataSet(String[] fields, List<Row> rows) {
        this.fields = fields;
        this.rows = rows;
        for (String f : fields) {
            columns.add(Expr.columns(f).get(0));
        }
    }

    private GroupbyDataSet agg(String fn, String field, String alias) {
        columns.add(new Expr.Column(Expr.parse(fn + "(" + field + ")"), alias, null));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", "1", alias);
    }

    public DataSet finish() {
        Map<List<Object>, List<Function<String, Object>>> groups = new LinkedHashMap<>();
        for (Row r : rows) {
            Object[] key = Arrays.stream(fields).map(f -> Values.groupKey(r.get(f))).toArray();
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(DataSet.env(r));
        }
        List<String> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.name));
        List<Row> out = new ArrayList<>();
        for (List<Function<String, Object>> g : groups.values()) {
            out.add(new Row(names, columns.stream().map(c -> c.expr.evalGroup(g)).toArray()));
        }
        return new DataSet(names, out);
    }
}

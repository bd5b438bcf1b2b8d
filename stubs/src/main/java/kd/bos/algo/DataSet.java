// 苍穹平台(Cosmic)的替身：内存中的数据集（行的列表，遍历即消费；copy 得到独立的一份）。
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import standin.Expr;
import standin.Query;
import standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final List<String> names;
    private final List<Row> rows;
    private int cursor;

    public DataSet(List<String> names, List<Row> rows) {
        this.names = names;
        this.rows = rows;
    }

    /** 替身自有：按列名与每行取值函数建数据集。 */
    public static DataSet of(List<Expr.Column> columns, List<? extends Function<String, Object>> sources) {
        List<String> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.name));
        List<Row> rows = new ArrayList<>();
        boolean aggregate = columns.stream().anyMatch(c -> c.expr.isAggregate());
        if (aggregate) {
            List<Function<String, Object>> group = new ArrayList<>(sources);
            rows.add(new Row(names, columns.stream().map(c -> c.expr.evalGroup(group)).toArray()));
        } else {
            for (Function<String, Object> src : sources) {
                rows.add(new Row(names, columns.stream().map(c -> c.expr.eval(src)).toArray()));
            }
        }
        return new DataSet(names, rows);
    }

    /** 替身自有：列名。 */
    public List<String> names() {
        return names;
    }

    private List<Row> rest() {
        List<Row> list = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return list;
    }

    static Function<String, Object> env(Row row) {
        return row::get;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(names, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    public DataSet union(DataSet... others) {
        List<Row> all = rest();
        for (DataSet o : others) {
            for (Row r : o.rest()) {
                all.add(new Row(names, names.stream().map(r::get).toArray()));
            }
        }
        return new DataSet(names, all);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, rest(), other, other.rest(), type);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields == null ? new String[0] : fields, rest());
    }

    public DataSet select(String... fields) {
        List<Function<String, Object>> src = new ArrayList<>();
        rest().forEach(r -> src.add(env(r)));
        return of(Expr.columns(fields), src);
    }

    public DataSet where(String expr) {
        Expr.Node cond = Expr.parse(expr);
        List<Row> kept = new ArrayList<>();
        for (Row r : rest()) {
            if (Values.toBoolean(cond.eval(env(r)))) {
                kept.add(r);
            }
        }
        return new DataSet(names, kept);
    }

    /** 排序："字段 [asc|desc]"。 */
    public DataSet orderBy(String[] fields) {
        List<Row> list = rest();
        list.sort(Query.order(fields, Row::get));
        return new DataSet(names, list);
    }

}

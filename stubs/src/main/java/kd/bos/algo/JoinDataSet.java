// 苍穹平台(Cosmic)的替身：两个数据集的关联（on 的字段相等），select 选出结果列，finish 得到数据集。
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Expr;
import standin.Values;

public class JoinDataSet {
    private final DataSet left;
    private final List<Row> leftRows;
    private final DataSet right;
    private final List<Row> rightRows;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private List<Expr.Column> columns;

    JoinDataSet(DataSet left, List<Row> leftRows, DataSet right, List<Row> rightRows, JoinType type) {
        this.left = left;
        this.leftRows = leftRows;
        this.right = right;
        this.rightRows = rightRows;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String... fields) {
        columns = Expr.columns(fields);
        return this;
    }

    private boolean matches(Row l, Row r) {
        for (String[] k : on) {
            Object a = l.get(k[0]);
            if (a == null || !Values.same(a, r.get(k[1]))) {
                return false;
            }
        }
        return true;
    }

    private static Function<String, Object> env(Row l, Row r) {
        return name -> l != null && l.has(name) ? l.get(name) : r == null ? null : r.get(name);
    }

    public DataSet finish() {
        if (columns == null) {
            List<String> all = new ArrayList<>(left.names());
            right.names().stream().filter(n -> !all.contains(n)).forEach(all::add);
            columns = Expr.columns(String.join(",", all));
        }
        List<Function<String, Object>> out = new ArrayList<>();
        boolean[] rightUsed = new boolean[rightRows.size()];
        for (Row l : leftRows) {
            boolean found = false;
            for (int i = 0; i < rightRows.size(); i++) {
                if (matches(l, rightRows.get(i))) {
                    found = true;
                    rightUsed[i] = true;
                    out.add(env(l, rightRows.get(i)));
                }
            }
            if (!found && type == JoinType.LEFT) {
                out.add(env(l, null));
            }
        }
        if (type == JoinType.RIGHT) {
            for (int i = 0; i < rightRows.size(); i++) {
                if (!rightUsed[i]) {
                    out.add(env(null, rightRows.get(i)));
                }
            }
        }
        return DataSet.of(columns, out);
    }
}

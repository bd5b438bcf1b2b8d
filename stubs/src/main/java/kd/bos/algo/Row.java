// 苍穹平台(Cosmic)的替身：数据集的一行（按字段名或序号取值）。
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import standin.Values;

public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(String field) {
        int i = names.indexOf(field);
        return i < 0 ? null : values[i];
    }

    public String getString(String field) {
        return Values.toString(get(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    /** 替身自有：本行是否有这一列。 */
    public boolean has(String field) {
        return names.contains(field);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names.get(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}

// 替身自有：在内存存储上取数——条件求值（QFilter）、选出字段（"a, b.c as d"、表达式）、分录展开、排序与条数。
package standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern HEAD = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\.");

    private Query() {
    }

    /** 一条记录，及选出字段涉及的分录各绑定的一行（分录无行时绑定 null）。 */
    public static final class Hit implements Function<String, Object> {
        final DynamicObject record;
        final Map<String, DynamicObject> rows;

        Hit(DynamicObject record, Map<String, DynamicObject> rows) {
            this.record = record;
            this.rows = rows;
        }

        /** 字段值；引用对象取主键。 */
        public Object apply(String path) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            if (rows.containsKey(head)) {
                DynamicObject row = rows.get(head);
                return row == null || dot < 0 ? null : Values.plain(row.get(path.substring(dot + 1)));
            }
            Object v = record.get(path);
            return v instanceof DynamicObjectCollection ? null : Values.plain(v);
        }

        /** 条件用的候选值：未绑定的分录取其全部行的值（任一行满足即可）。 */
        List<Object> candidates(String path) {
            int dot = path.indexOf('.');
            Object head = dot < 0 ? null : record.get(path.substring(0, dot));
            if (head instanceof DynamicObjectCollection && !rows.containsKey(path.substring(0, dot))) {
                List<Object> list = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) head) {
                    list.add(Values.plain(row.get(path.substring(dot + 1))));
                }
                return list.isEmpty() ? Collections.singletonList(null) : list;
            }
            return Collections.singletonList(apply(path));
        }
    }

    /** 条件成立否（空条件成立；and/or 按连接先后自左而右）。 */
    public static boolean test(QFilter f, Hit hit) {
        boolean ok = f.getProperty() == null || leaf(f, hit);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            ok = "or".equalsIgnoreCase(n.getOp()) ? ok || test(n.getFilter(), hit) : ok && test(n.getFilter(), hit);
        }
        return ok;
    }

    private static boolean leaf(QFilter f, Hit hit) {
        String cp = f.getCP();
        Object value = f.getValue();
        String property = f.getProperty().trim();
        // 常量作左边（如恒真条件 "1" = 1）时取其值
        List<Object> candidates = property.matches("-?\\d+(\\.\\d+)?")
            ? Collections.singletonList(new java.math.BigDecimal(property)) : hit.candidates(property);
        for (Object v : candidates) {
            boolean ok;
            switch (cp) {
                case "in":
                case "not in":
                    ok = list(value).stream().anyMatch(x -> Values.same(v, x)) == "in".equals(cp);
                    break;
                case "like":
                case "not like":
                    ok = Expr.like(v, value) == "like".equals(cp);
                    break;
                case "is null":
                    ok = v == null;
                    break;
                case "is not null":
                    ok = v != null;
                    break;
                default:
                    ok = Expr.test(v, cp, value);
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /** in 的值：集合、数组或单个值。 */
    public static List<Object> list(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    /** 满足条件的记录（存储中的对象本身），排序并取前 top 条（top <= 0 不限）。 */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        hits(entity, null, filters, orderBy, top).forEach(h -> out.add(h.record));
        return out;
    }

    /** 取数的行：每条记录按选出字段涉及的分录展开为一行一行，再按条件筛选、排序、取条数。 */
    public static List<Hit> hits(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Set<String> heads = new LinkedHashSet<>();
        Matcher m = HEAD.matcher(fields == null ? "" : fields);
        while (m.find()) {
            heads.add(m.group(1));
        }
        List<Hit> out = new ArrayList<>();
        for (DynamicObject r : Store.records(entity)) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bindings.add(new LinkedHashMap<>());
            for (String h : heads) {
                if (!(r.get(h) instanceof DynamicObjectCollection)) {
                    continue;
                }
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> b : bindings) {
                    List<DynamicObject> rows = new ArrayList<>(r.getDynamicObjectCollection(h));
                    if (rows.isEmpty()) {
                        rows.add(null);
                    }
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> nb = new LinkedHashMap<>(b);
                        nb.put(h, row);
                        next.add(nb);
                    }
                }
                bindings = next;
            }
            for (Map<String, DynamicObject> b : bindings) {
                Hit hit = new Hit(r, b);
                boolean ok = true;
                for (int i = 0; filters != null && ok && i < filters.length; i++) {
                    ok = filters[i] == null || test(filters[i], hit);
                }
                if (ok) {
                    out.add(hit);
                }
            }
        }
        return sortAndLimit(out, orderBy, top);
    }

    private static List<Hit> sortAndLimit(List<Hit> hits, String orderBy, int top) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            hits.sort(order(orderBy.split(","), Hit::apply));
        }
        return top > 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }

    /** 按排序键 "字段 [asc|desc]" 依次比较；value 取一行中字段的值。 */
    public static <T> Comparator<T> order(String[] keys, BiFunction<T, String, Object> value) {
        return (a, b) -> {
            for (String k : keys) {
                String[] p = k.trim().split("\\s+");
                int c = Values.compare(value.apply(a, p[0]), value.apply(b, p[0]));
                if (c != 0) {
                    return p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** 选出字段为空或 "*" 时取记录的全部非分录字段。 */
    private static String allFields(String entity, String fields) {
        if (fields != null && !fields.trim().isEmpty() && !"*".equals(fields.trim())) {
            return fields;
        }
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject r : Store.records(entity)) {
            r.values().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    names.add(k);
                }
            });
        }
        return names.isEmpty() ? "id" : String.join(",", names);
    }

    public static DataSet dataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        String f = allFields(entity, fields);
        return DataSet.of(Expr.columns(f), hits(entity, f, filters, orderBy, top));
    }

    /** 平铺的查询结果：每行一个 DynamicObject，属性名为别名或字段路径。 */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return plain(dataSet(entity, fields, filters, orderBy, top), entity);
    }

    /** 数据集的行转为平铺的动态实体，属性名即列名。 */
    public static DynamicObjectCollection plain(DataSet ds, String typeName) {
        DynamicObjectType type = new DynamicObjectType(typeName);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(type);
            for (String n : ds.names()) {
                o.set(n, row.get(n));
            }
            out.add(o);
        }
        return out;
    }
}

// 苍穹平台(Cosmic)的替身：查询条件（属性 比较符 值），and/or 依次连接其他条件；由 standin.Query 在记录上求值。
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** 连接的条件（按连接的先后）。 */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return f;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value);
        JSONArray arr = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", n.getOp());
            j.put("f", n.getFilter().toJson());
            arr.add(j);
        }
        o.put("nests", arr);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), o.get("v"));
        JSONArray arr = o.getJSONArray("nests");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject j = arr.getJSONObject(i);
            f.nests.add(new QFilterNest(j.getString("op"), fromJson(j.getJSONObject("f"))));
        }
        return f;
    }

    public String toCurrentString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value instanceof String ? "'" + value + "'" : value);
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    /** 一个连接：and/or 与所连的条件。 */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}

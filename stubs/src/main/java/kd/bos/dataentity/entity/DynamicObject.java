// 苍穹平台(Cosmic)的替身：动态实体（属性表）。嵌套的 DynamicObject 是引用的基础资料，DynamicObjectCollection 是分录。
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.CastSite;
import standin.Metadata;
import standin.Store;
import standin.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** 取值；已知的分录未有行时为空集合，像平台的新建对象一样；"a.b" 经引用对象逐级读取，"a_id" 为引用 a 的主键。引用只存了主键时 "a.id" 就是该主键，其余属性到所引用的实体中按主键去读。 */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (type.getEntryTypes().containsKey(name)) {
            return getDynamicObjectCollection(name);
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && values.containsKey(ref)) {
            // 基础资料字段 f 的主键也以 f_id 读取
            return Values.plain(values.get(ref));
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            // 分录还没有行：调用处要的是分录时给出空分录（平台的实体总带着它的分录）；声明了类型的字段为其缺省值
            return CastSite.expected() == DynamicObjectCollection.class ? getDynamicObjectCollection(name)
                : Metadata.defaultValue(type.getProperty(name));
        }
        String rest = name.substring(dot + 1);
        Object head = values.get(name.substring(0, dot));
        if (head != null && !(head instanceof DynamicObject) && !(head instanceof DynamicObjectCollection)) {
            if ("id".equals(rest)) {
                return head;
            }
            head = reference(name.substring(0, dot), head);
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
    }

    /** 按主键读出所引用的记录（属性引用过哪个实体由见过的引用对象得知）；读不到为 null。 */
    private DynamicObject reference(String name, Object pk) {
        DynamicProperty p = type.getProperty(name);
        return p == null || p.getRefType() == null ? null : Store.find(p.getRefType().getName(), pk);
    }

    /** 设值；声明了类型的字段（standin.Metadata）转为该类型，如小数字段的文本为小数。 */
    public void set(String name, Object value) {
        value = Metadata.convert(type.getProperty(name), value);
        values.put(name, value);
        type.registerProperty(name, value);
    }

    public String getString(String name) {
        return Values.toString(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    /** 按属性的先后序号取值。 */
    public long getLong(int index) {
        return Values.toLong(values.values().toArray()[index]);
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    /** 数值属性未设值时为 0（平台的小数字段总有值）。 */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toBigDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.toString(v));
    }

    /**
     * 引用对象；只存了主键时按主键读所引用的记录，不知引用哪个实体或存储中没有该记录（如平台预置的基础资料）时
     * 给出只带主键的引用对象（同 "a.id" 即主键）。
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null || "".equals(v)) {
            return (DynamicObject) (v instanceof DynamicObject ? v : null);
        }
        DynamicObject found = reference(name, v);
        if (found != null) {
            return found;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
        ref.set("id", v);
        return ref;
    }

    /** 分录的行；分录尚未有行时给出一个空集合并挂到本对象上。 */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, rows);
        type.registerProperty(name, rows);
        return rows;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** 替身自有：本对象已设的属性与值（只读）。 */
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

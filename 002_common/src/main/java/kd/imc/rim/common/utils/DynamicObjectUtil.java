/*
 * Converts platform entities to plain maps, lists and text, and writes JSON back into them. toMap
 * is the shared walk: it visits each property of the entity type, recurses into entry collections,
 * turns referenced objects into their primary keys and can format dates. dynamicObject2Map then
 * overlays referenced objects as nested maps. fieldToString supplies the text forms used by
 * toMap's date option and by htmlEncode.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.html.HtmlEscapers;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 动态实体与 Map、JSON 的互转及字段取值。
 * 转成的 Map 以属性名为键：引用的基础资料取其主键（dynamicObject2Map 另见其说明），分录为各行的 Map 列表。
 */
public class DynamicObjectUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 字段值转为文本：空值为 ""，日期为 yyyy-MM-dd，数值为不带科学计数法的文本，基础资料为其主键
     */
    public static String fieldToString(Object value) {
        return fieldToString(value, null);
    }

    /**
     * 按格式转为文本：日期用日期格式，数值用数字格式（DecimalFormat）
     */
    public static String fieldToString(Object value, String pattern) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            // A referenced object is rendered through its primary key by recursing once with the
            // same pattern.
            return fieldToString(((DynamicObject) value).getPkValue(), pattern);
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is built on every call, so no formatter instance is shared
            // between threads.
            return new SimpleDateFormat(pattern == null ? DATE_FORMAT : pattern).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // Without a pattern, 1E+3 becomes "1000"; with "0.00" it becomes "1000.00". Other
            // numeric types fall through to toString.
            return pattern == null ? ((BigDecimal) value).toPlainString() : new DecimalFormat(pattern).format(value);
        }
        return value.toString();
    }

    /**
     * 基础资料取主键，数值或数字串转为 Long；其余为 0
     */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Anything else goes through transDecimal, so "12.9" gives 12 with the fraction truncated,
        // and unparsable text gives 0.
        return value == null ? 0L : BigDecimalUtil.transDecimal(value).longValue();
    }

    public static Map<String, Object> dynamicObjectToMap(DynamicObject object) {
        return toMap(object, false);
    }

    /**
     * 基础资料属性 f 像平台给出的行一样：f 为所引用对象的 Map，f_id 为其主键（没有引用时 f 为空、f_id 为 0）
     */
    public static Map<String, Object> dynamicObject2Map(DynamicObject object) {
        Map<String, Object> map = toMap(object, false);
        // A null object yields an empty map, and no properties are visited.
        for (IDataEntityProperty property : object == null ? new ArrayList<IDataEntityProperty>(0)
                : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Besides base-data properties, any property that currently holds a DynamicObject is
            // treated as a reference, replacing the primary key that toMap stored. Example: a
            // property "org" referencing an object with key 100 gives org as that object's map and
            // org_id as 100.
            if (property instanceof BasedataProp || object.get(name) instanceof DynamicObject) {
                DynamicObject ref = object.getDynamicObject(name);
                map.put(name, ref == null ? null : toMap(ref, false));
                map.put(name + "_id", ref == null ? 0L : ref.getPkValue());
            }
        }
        return map;
    }

    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection collection) {
        // The list is presized; a null collection gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>(collection == null ? 0 : collection.size());
        if (collection != null) {
            for (DynamicObject object : collection) {
                list.add(toMap(object, false));
            }
        }
        return list;
    }

    /**
     * @param dateToString 日期是否转为 yyyy-MM-dd HH:mm:ss 文本
     */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objects, boolean dateToString) {
        List<Map<String, Object>> list = new ArrayList<>(objects == null ? 0 : objects.length);
        if (objects != null) {
            for (DynamicObject object : objects) {
                list.add(toMap(object, dateToString));
            }
        }
        return list;
    }

    private static Map<String, Object> toMap(DynamicObject object, boolean dateToString) {
        if (object == null) {
            return new HashMap<>(0);
        }
        Map<String, Object> map = new HashMap<>(16);
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = object.get(name);
            // Entry rows are converted recursively with the same date option, so nested entries
            // become lists of maps at any depth.
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>(((DynamicObjectCollection) value).size());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, dateToString));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (dateToString && value instanceof Date) {
                // Uses the full date-time pattern, unlike fieldToString's default yyyy-MM-dd.
                value = fieldToString(value, "yyyy-MM-dd HH:mm:ss");
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * JSON 的值写入动态实体：对象数组写为分录的行，其余按属性名设值
     */
    public static DynamicObject jsonToDynamicObject(JSONObject json, DynamicObject object) {
        if (json == null || object == null) {
            return object;
        }
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            // An array counts as entry rows only when its first element is a JSON object. Empty
            // arrays and arrays of scalars are set as plain values.
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                    && ((JSONArray) value).get(0) instanceof JSONObject) {
                // Rows are appended with addNew, so rows already in the collection are kept, and
                // each new row is filled recursively.
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getKey());
                for (int i = 0; i < ((JSONArray) value).size(); i++) {
                    jsonToDynamicObject(((JSONArray) value).getJSONObject(i), rows.addNew());
                }
            } else {
                object.set(entry.getKey(), value);
            }
        }
        return object;
    }

    /**
     * 属性值；"a.b" 经引用对象取值
     */
    public static Object getValue(DynamicObject object, String name) {
        // A null entity gives null instead of throwing.
        return object == null ? null : object.get(name);
    }

    /**
     * 转为可直接放入 HTML 的文本
     */
    public static String htmlEncode(Object value) {
        // Null becomes "", and dates, amounts and references take fieldToString's text before HTML
        // special characters are escaped.
        return HtmlEscapers.htmlEscaper().escape(fieldToString(value));
    }
}

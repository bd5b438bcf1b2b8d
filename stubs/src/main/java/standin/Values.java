// 替身自有：平台替身共用的值转换与比较（数值、日期、布尔、引用对象的主键）。
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy-MM"};

    private Values() {
    }

    /** 引用对象取其主键，其余原样。 */
    public static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long toLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : DATE_FORMATS) {
            if (s.length() != f.replace("'", "").length()) {
                continue;
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f);
                sdf.setLenient(false);
                return sdf.parse(s);
            } catch (ParseException e) {
                // 试下一种格式
            }
        }
        return null;
    }

    public static String toString(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    /** 分组与去重用的键：数值规整为去掉尾零的小数。 */
    public static Object groupKey(Object v) {
        v = plain(v);
        return v instanceof Number ? toBigDecimal(v).stripTrailingZeros() : v;
    }

    /** 相等：数值按数值比，日期与字符串按日期比，其余按文本比。 */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = compareTyped(a, b);
        return c != null ? c == 0 : String.valueOf(a).equals(String.valueOf(b));
    }

    /** 大小比较；空值最小。 */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compareTyped(a, b);
        return c != null ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Integer compareTyped(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null || db == null ? null : da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal na = toBigDecimal(a);
            BigDecimal nb = toBigDecimal(b);
            return na == null || nb == null ? null : na.compareTo(nb);
        }
        return null;
    }
}

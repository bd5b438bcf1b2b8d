// 苍穹平台(Cosmic)的替身：平台的字符串工具，只含本项目调用的成员。
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** 空值或只有空白；非字符串取其文本。 */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static String defaultIfBlank(String s, String def) {
        return isBlank(s) ? def : s;
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean isNumeric(String s) {
        return isNotEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    public static String substringAfterLast(String s, String sep) {
        int i = s == null || sep == null ? -1 : s.lastIndexOf(sep);
        return i < 0 ? "" : s.substring(i + sep.length());
    }

    public static String substringBefore(String s, String sep) {
        int i = s == null || sep == null ? -1 : s.indexOf(sep);
        return i < 0 ? s : s.substring(0, i);
    }

    public static String substringBetween(String s, String open, String close) {
        int start = s == null ? -1 : s.indexOf(open);
        int end = start < 0 ? -1 : s.indexOf(close, start + open.length());
        return end < 0 ? null : s.substring(start + open.length(), end);
    }
}

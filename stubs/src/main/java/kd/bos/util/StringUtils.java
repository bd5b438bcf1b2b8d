// 苍穹平台(Cosmic)的替身：平台的字符串工具（kd.bos.util），只含本项目调用的成员。
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNumeric(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNumeric(s);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String substringAfterLast(String s, String sep) {
        return kd.bos.dataentity.utils.StringUtils.substringAfterLast(s, sep);
    }

    public static String substringBetween(String s, String open, String close) {
        return kd.bos.dataentity.utils.StringUtils.substringBetween(s, open, close);
    }
}

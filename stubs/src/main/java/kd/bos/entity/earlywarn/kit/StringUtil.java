// 苍穹平台(Cosmic)的替身：预警模块的字符串工具，只含本项目调用的成员。
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    /** 去掉首尾的字符 c。 */
    public static String stripChar(String s, char c) {
        if (s == null) {
            return null;
        }
        int from = 0;
        int to = s.length();
        while (from < to && s.charAt(from) == c) {
            from++;
        }
        while (to > from && s.charAt(to - 1) == c) {
            to--;
        }
        return s.substring(from, to);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}

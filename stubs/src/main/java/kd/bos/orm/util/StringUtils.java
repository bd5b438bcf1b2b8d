// 苍穹平台(Cosmic)的替身：平台的字符串工具，只含本项目调用的成员。
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** 规整路径：去掉 ".." 段，防止路径穿越。 */
    public static String cleanPath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace("..", "");
    }

    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, idx));
            start = idx + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}

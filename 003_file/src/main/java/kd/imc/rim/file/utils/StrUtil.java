/*
 * Delegates to commons-lang StringUtils to test whether a string is null or empty.
 */
package kd.imc.rim.file.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StrUtil {

    /**
     * 字符串为null或长度为0
     */
    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }
}

// 苍穹平台(Cosmic)的替身：平台的字符串工具（kd.bos.util），与 kd.bos.dataentity.utils.StringUtils 同一套，另有本项目调用的 trim。
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}

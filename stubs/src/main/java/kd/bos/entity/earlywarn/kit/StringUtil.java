// 苍穹平台(Cosmic)的替身：预警模块的字符串工具，只含本项目调用的成员。
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}

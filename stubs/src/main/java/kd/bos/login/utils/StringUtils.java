// 苍穹平台(Cosmic)的替身：登录模块的字符串工具（随机数字串）。
package kd.bos.login.utils;

import java.security.SecureRandom;

public final class StringUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static String randomNumber(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}

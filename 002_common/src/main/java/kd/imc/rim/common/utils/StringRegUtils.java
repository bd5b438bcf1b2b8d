/*
 * Normalises invoice text one character at a time. chineseCharToEnglishChar maps full-width
 * punctuation to ASCII by position, filterChar collapses control characters and drops surrogate
 * pairs, and getEndIndex finds where a name ends.
 */
package kd.imc.rim.common.utils;

/**
 * 发票文本（备注等）的字符规整
 */
public class StringRegUtils {

    /**
     * Each character maps to the one at the same index in ENGLISH_CHARS, so both strings must keep
     * the same length and order; both currently hold 14 characters, and the last full-width space
     * maps to an ordinary space.
     */
    private static final String CHINESE_CHARS = "：（），；！？【】“”‘’　";
    private static final String ENGLISH_CHARS = ":(),;!?[]\"\"'' ";

    // 名称后的结束符：空白及中英文分隔标点
    private static final String END_CHARS = ",;，；、。";

    /**
     * 中文（全角）标点转为英文标点
     */
    public static String chineseCharToEnglishChar(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            int index = CHINESE_CHARS.indexOf(c);
            sb.append(index < 0 ? c : ENGLISH_CHARS.charAt(index));
        }
        return sb.toString();
    }

    /**
     * 去掉特殊字符：换行、制表等控制字符换成一个空格，四字节字符（表情等）去掉，首尾去空白
     */
    public static String filterChar(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Both halves of a surrogate pair are skipped, so every character outside the Basic
            // Multilingual Plane vanishes.
            if (Character.isSurrogate(c)) {
                continue;
            }
            if (Character.isISOControl(c)) {
                // A run such as "\r\n" becomes one space, and none is added at the start or after
                // an existing space; "a\r\nb" gives "a b".
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                continue;
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /**
     * 名称的结束位置：第一个空白或分隔标点处，没有则为字符串长度
     */
    public static int getEndIndex(String str) {
        if (str == null) {
            return 0;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The first match ends the name: "ab cd,ef" gives 2, at the space, not 5 at the comma.
            if (Character.isWhitespace(c) || END_CHARS.indexOf(c) >= 0) {
                return i;
            }
        }
        return str.length();
    }
}

/*
 * Converts loosely typed amounts to BigDecimal and renders them as text. Every formatter first
 * goes through transDecimal, so null, blank or unparsable input prints as zero instead of
 * throwing.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 金额转换与格式化
 */
public class BigDecimalUtil {

    private static final String DEFAULT_FORMAT = "0.00";
    private static final String THOUSANDS_FORMAT = "#,##0.00";

    /**
     * 任意值转为 BigDecimal；空值或不是数字时为 0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Thousands separators are stripped first, so "1,234.50" parses as 1234.50.
        String str = value.toString().trim().replace(",", "");
        if (str.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 数字串保留 scale 位小数（四舍五入）
     */
    public static String transToPoint(String value, int scale) {
        // HALF_UP rounding means "2.345" with scale 2 gives "2.35", and toPlainString never uses
        // exponent notation.
        return transDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 两位小数
     */
    public static String format(BigDecimal value) {
        return format(value, DEFAULT_FORMAT);
    }

    public static String format(BigDecimal value, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        // DecimalFormat rounds HALF_EVEN by default; with HALF_UP set, 0.125 prints as "0.13"
        // instead of "0.12".
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(transDecimal(value));
    }

    /**
     * 千分位、两位小数
     */
    public static String decimalFormat(BigDecimal value) {
        // Example: 1234567.891 becomes "1,234,567.89".
        return format(value, THOUSANDS_FORMAT);
    }
}

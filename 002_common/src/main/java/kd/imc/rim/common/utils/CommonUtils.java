/*
 * Small helpers for splitting multi-select values, picking the first filled key from a map,
 * building and comparing invoice code and number pairs, and masking sensitive text. Null arguments
 * give an empty or null result, or false, rather than an exception.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * 通用小工具：多选值拆分、取首个有值的键、发票代码号码组合与比较、敏感值打码
 */
public class CommonUtils {

    /**
     * 多选字段的值（",a,b,"）拆为 [a, b]
     */
    public static List<String> getMultiValues(String value) {
        List<String> list = new ArrayList<>(8);
        if (value != null) {
            // ",a,b," splits into "", "a" and "b"; blank pieces are dropped and the rest trimmed,
            // giving [a, b].
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    /**
     * 依次取各键，返回第一个非空的值（转为 clazz）；都为空白时返回第一个存在的空白值
     */
    public static <T> T getJsonValue(Map<String, Object> map, Class<T> clazz, String[] keys) {
        if (map == null || keys == null) {
            return null;
        }
        Object blank = null;
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !value.toString().trim().isEmpty()) {
                return TypeUtils.castToJavaBean(value, clazz);
            }
            // Only the first value that is present but blank is remembered. For keys a and b with
            // a=" " and b="", the result is " " cast to clazz.
            blank = blank == null ? value : blank;
        }
        return blank == null ? null : TypeUtils.castToJavaBean(blank, clazz);
    }

    /**
     * 发票代码与号码连成的标识；无代码时即号码
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        return (invoiceCode == null ? "" : invoiceCode.trim()) + (invoiceNo == null ? "" : invoiceNo.trim());
    }

    /**
     * 两张发票的代码、号码是否相同（空代码视为相同）
     */
    public static boolean compareInvoiceCodeNo(JSONObject a, JSONObject b) {
        if (a == null || b == null) {
            return false;
        }
        String noA = a.getString("invoiceNo");
        // The number must be non-blank and equal after trimming. A null code is treated as "", so
        // two invoices without a code match on their number alone.
        return noA != null && !noA.trim().isEmpty() && noA.trim().equals(trim(b.getString("invoiceNo")))
                && trim(a.getString("invoiceCode")).equals(trim(b.getString("invoiceCode")));
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * 敏感值打码：保留首尾，中间以 * 代替
     */
    public static String encrypt(String value) {
        if (value == null || value.length() <= 4) {
            return value;
        }
        // Values of up to 12 characters keep a third at each end; longer ones keep 4. A
        // 10-character value keeps 3 + 3 around 4 stars, and a 20-character one keeps 4 + 4 around
        // 12 stars. Values of 4 characters or fewer are returned unmasked.
        int keep = value.length() <= 12 ? value.length() / 3 : 4;
        StringBuilder sb = new StringBuilder(value.substring(0, keep));
        for (int i = keep; i < value.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - keep)).toString();
    }
}

// 苍穹平台(Cosmic)的替身：数组判空。
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int v : array) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 两个数组接起来（null 当作空数组）。 */
    public static String[] addAll(String[] a, String[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}

/*
 * Splits lists into fixed-size batches and slices JSON arrays; both methods return new containers,
 * and null input gives an empty result rather than an exception.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表分批
 */
public class ListUtils {

    /**
     * 按每份 size 个拆分，最后一份可不足 size
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty() || size <= 0) {
            return result;
        }
        for (int from = 0; from < list.size(); from += size) {
            // Each batch is copied out of subList, so later changes to the source list do not show
            // through; 7 items with size 3 give batches of 3, 3 and 1.
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }

    /**
     * 取 [fromIndex, toIndex) 段，toIndex 超出时取到末尾
     */
    public static JSONArray subJSONArray(JSONArray array, int fromIndex, int toIndex) {
        JSONArray result = new JSONArray();
        if (array == null) {
            return result;
        }
        int end = Math.min(toIndex, array.size());
        // A negative fromIndex starts at 0, and a fromIndex at or past the end gives an empty
        // array.
        for (int i = Math.max(fromIndex, 0); i < end; i++) {
            result.add(array.get(i));
        }
        return result;
    }
}

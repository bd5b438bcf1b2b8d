// 苍穹平台(Cosmic)的替身：反射工具。
package kd.bos.orm.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}

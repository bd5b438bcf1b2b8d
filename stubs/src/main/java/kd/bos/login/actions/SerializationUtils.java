// 苍穹平台(Cosmic)的替身：登录模块的对象与 JSON 文本互转（fastjson）。
package kd.bos.login.actions;

public class SerializationUtils {

    public static String toJsonString(Object o) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}

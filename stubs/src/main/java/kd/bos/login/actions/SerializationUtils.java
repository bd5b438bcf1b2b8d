// 苍穹平台(Cosmic)的替身：登录模块的对象与 JSON 文本互转，与 kd.bos.dataentity.serialization.SerializationUtils 同一套。
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}

// 苍穹平台(Cosmic)的替身：向前端发指令的代理。
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}

// 苍穹平台(Cosmic)的替身：向前端发指令的代理。
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String action, Map<String, Object> data);

    void setEntryProperty(String key, String property, List<Map<String, Object>> data);
}

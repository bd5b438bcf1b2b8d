// 苍穹平台(Cosmic)的替身：一个会话的属性。
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionDAO {
    private final Map<String, String> attributes = new HashMap<>();

    /** 已有的属性（没有的键不在结果中）。 */
    public synchronized Map<String, String> getAttributesAsMap(String[] keys) {
        Map<String, String> map = new HashMap<>();
        for (String key : keys) {
            if (attributes.containsKey(key)) {
                map.put(key, attributes.get(key));
            }
        }
        return map;
    }
}

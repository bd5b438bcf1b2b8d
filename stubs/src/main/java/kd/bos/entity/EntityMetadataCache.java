// 苍穹平台(Cosmic)的替身：实体元数据缓存，每个实体编码一个类型，首次取用时建立。
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, n -> standin.Metadata.declare(new MainEntityType(n)));
    }
}

// 苍穹平台(Cosmic)的替身：主实体类型（实体编码即名称；属性由存储中的记录推断）。
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** 实体所属应用：编码的前缀，如 rim_invoice 属于 rim。 */
    public String getAppId() {
        int i = getName().indexOf('_');
        return i > 0 ? getName().substring(0, i) : getName();
    }

    /**
     * The display name here is just the entity number; the platform returns the name set in the
     * entity's metadata.
     */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** 本实体及其各分录，按名称。 */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        all.put(type.getName(), (EntityType) type);
        type.getEntryTypes().values().forEach(t -> collect(t, all));
    }

    /** 全部字段（含分录的字段），按名称。 */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getAllEntities().values().forEach(t -> t.getProperties().forEach(p -> fields.putIfAbsent(p.getName(), p)));
        return fields;
    }
}

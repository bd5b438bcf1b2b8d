// 苍穹平台(Cosmic)的替身：动态实体类型。无模式：属性由记录中设过的值推断，分录类型按分录名挂在所属类型下。
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public synchronized DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** 替身自有：记下一个属性及其值的类型（第一次见到非空值时定类型）。 */
    public synchronized void registerProperty(String propertyName, Object value) {
        Class<?> cls = value == null ? null
                : value instanceof DynamicObject ? DynamicObject.class
                : value instanceof DynamicObjectCollection ? DynamicObjectCollection.class : value.getClass();
        DynamicProperty p = properties.computeIfAbsent(propertyName, n -> new DynamicProperty(n, cls));
        if (p.getPropertyType() == null) {
            p.setPropertyType(cls);
        }
        if (p.getRefType() == null && value instanceof DynamicObject) {
            p.setRefType(((DynamicObject) value).getDataEntityType());
        }
    }

    /** 替身自有：登记一个声明了属性类型的字段（见 standin.Metadata）。 */
    public synchronized void declareProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** 替身自有：分录（子表）的类型，其上级为本类型。 */
    public synchronized DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, n -> {
            DynamicObjectType t = newEntryType(n);
            t.parent = this;
            return standin.Metadata.declare(t, name + "." + n);
        });
    }

    /** 替身自有：已有的分录类型。 */
    public synchronized Map<String, DynamicObjectType> getEntryTypes() {
        return new LinkedHashMap<>(entryTypes);
    }

    protected DynamicObjectType newEntryType(String entryName) {
        return new DynamicObjectType(entryName);
    }

    /** 分录类型的上级类型；主实体为 null。 */
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return name;
    }
}

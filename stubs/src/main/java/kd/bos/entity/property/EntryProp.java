// 苍穹平台(Cosmic)的替身：EntryProp（字段属性的一种；替身无模式，存储推断的属性都是 DynamicProperty）。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    /** 分录行的类型。 */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        // Builds a fresh type that knows only this property's name on every call; on the platform,
        // this is the entry's row type from the form metadata.
        return new DynamicObjectType(getName());
    }
}

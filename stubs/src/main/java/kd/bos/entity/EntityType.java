// 苍穹平台(Cosmic)的替身：实体类型（主实体或分录）；分录的类型也是 EntityType。
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    @Override
    protected DynamicObjectType newEntryType(String entryName) {
        return new EntityType(entryName);
    }
}

// 苍穹平台(Cosmic)的替身：动态实体的集合；作为属性值时是分录（子表）的行。
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** 新增一行（主键 0，保存时分配）。 */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("id", 0L);
        add(row);
        return row;
    }
}

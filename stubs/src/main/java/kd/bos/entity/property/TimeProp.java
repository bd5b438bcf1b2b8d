// 苍穹平台(Cosmic)的替身：TimeProp（字段属性的一种；替身无模式，存储推断的属性都是 DynamicProperty）。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {

    public TimeProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}

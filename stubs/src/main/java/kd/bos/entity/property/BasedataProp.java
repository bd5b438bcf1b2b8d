// 苍穹平台(Cosmic)的替身：BasedataProp（字段属性的一种；替身无模式，存储推断的属性都是 DynamicProperty）。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}

// 苍穹平台(Cosmic)的替身：TextProp（文本字段的属性；替身无模式，只用于 metadata/fields.json 声明的字段）。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}

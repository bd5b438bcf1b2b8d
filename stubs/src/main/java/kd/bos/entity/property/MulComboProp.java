// 苍穹平台(Cosmic)的替身：MulComboProp（字段属性的一种；替身无模式，存储推断的属性都是 DynamicProperty）。
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {

    public MulComboProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}

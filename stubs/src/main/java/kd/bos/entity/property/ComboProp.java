// 苍穹平台(Cosmic)的替身：ComboProp（字段属性的一种；替身无模式，存储推断的属性都是 DynamicProperty）。
package kd.bos.entity.property;

import kd.bos.entity.ValueMapItem;
import java.util.List;
import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    /** 下拉项：metadata/fields.json 为该字段声明的（standin.Metadata），没有声明时为空。 */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}

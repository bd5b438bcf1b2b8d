// 苍穹平台(Cosmic)的替身：动态实体的属性，名称与值类型（无模式：由记录中见到的值推断）。
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private Class<?> propertyType;
    private DynamicObjectType refType;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /** 替身自有：引用（基础资料）属性所引用的类型，由见到的引用对象得知。 */
    public DynamicObjectType getRefType() {
        return refType;
    }

    void setRefType(DynamicObjectType refType) {
        this.refType = refType;
    }

    /**
     * Returns the field name as its display name; the platform returns the field's configured
     * caption.
     */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}

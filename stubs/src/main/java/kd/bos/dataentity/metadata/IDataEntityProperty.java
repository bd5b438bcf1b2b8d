// 苍穹平台(Cosmic)的替身：实体的一个属性。
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /** 值的类型；引用(基础资料)为 DynamicObject，分录为 DynamicObjectCollection。 */
    Class<?> getPropertyType();

    LocaleString getDisplayName();
}

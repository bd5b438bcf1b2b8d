// 苍穹平台(Cosmic)的替身：DateTimeProp（字段属性的一种；替身无模式，存储推断的属性都是 DynamicProperty）。
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import java.text.SimpleDateFormat;
import java.text.DateFormat;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public void createFilterFields(MainEntityType entityType) {
    }
}

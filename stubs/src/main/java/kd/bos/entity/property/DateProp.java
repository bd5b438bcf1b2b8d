// 苍穹平台(Cosmic)的替身：DateProp（字段属性的一种；替身无模式，存储推断的属性都是 DynamicProperty）。
package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.text.DateFormat;
public class DateProp extends DateTimeProp {

    public DateProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    @Override
    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}

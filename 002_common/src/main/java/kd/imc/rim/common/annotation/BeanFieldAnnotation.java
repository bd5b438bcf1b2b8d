/*
 * Runtime annotation for fields that ties a bean field to a named dynamic field, with a stored
 * type defaulting to String and a decimal scale defaulting to 2, readable by reflection.
 */
package kd.imc.rim.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface BeanFieldAnnotation {

    /**
     * 接口定义的字段
     * @return
     */
    public String dynamicFiled();

    /**
     * 存放的数据类型
     * @return
     */
    public Class classType() default String.class;


    /**
     * 小数位数
     * @return
     */
    public int scale() default 2;
}

package kd.imc.rim.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.imc.rim.common.constant.CallBackEnum;

/**
 * 操作完成回调注解，用于定义操作完成回调的方法名
 *
 * @see CallBackEnum
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface CallBackAnnotation {
    /**
     * 回调方法的名字
     *
     * @return
     */
    String value();

    /**
     * 只有当弹框结果为某个码的时候执行回调，默认值为CallBackEnum.CONFIRM
     *
     * @return
     */
    CallBackEnum callback() default CallBackEnum.CONFIRM;
}

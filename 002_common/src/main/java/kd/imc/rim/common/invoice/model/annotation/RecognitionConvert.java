/*
 * A field annotation kept at runtime, whose keys array names the source keys that may fill the
 * annotated field.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 识别结果字段映射：识别接口返回中可对应到该字段的键
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RecognitionConvert {

    String[] keys();
}

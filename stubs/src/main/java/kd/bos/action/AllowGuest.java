// 苍穹平台(Cosmic)的替身：标在 HTTP 动作的方法上，不登录也可调用。
package kd.bos.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AllowGuest {
}

/*
 * 替身（stand-in）：uni-app 运行时的 @UniJSMethod 注解，只含本项目用到的成员。
 * 真正的运行时不在任何仓库中提供；宿主按此注解找到可供 JS 调用的方法。
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}

/*
 * Runtime-retained method annotation marking setters that receive request parameters, with an
 * optional name element naming the parameter explicitly.
 */
package jp.co.cyrera.backlog.webwork.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestParam {
  String name() default "";
}

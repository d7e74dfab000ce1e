// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AppMark {
    String value() default "";
}

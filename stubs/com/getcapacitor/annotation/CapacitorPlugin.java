// Stand-in for Capacitor's @CapacitorPlugin (Capacitor's Android runtime is not on Maven Central).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /** The name the page's JavaScript calls the plugin by. */
    String name() default "";

    Permission[] permissions() default {};
}

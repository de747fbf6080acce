// Stand-in for Minecraft's GameTest annotation (net.minecraft.gametest.framework.GameTest), intermediary class_6302.
package net.minecraft;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface class_6302 {
    // template: the structure the test starts from
    String method_35936() default "";

    // timeoutTicks
    int method_35932() default 100;
}

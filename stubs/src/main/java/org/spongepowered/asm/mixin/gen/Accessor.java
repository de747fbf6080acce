// Stand-in for Mixin's @Accessor (org.spongepowered.asm.mixin.gen): an accessor interface method
// that reads (or, with one parameter, writes) a field of the target class.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Accessor {
    /** The field's name; empty means the name from the method (getX, isX, setX). */
    String value() default "";
}

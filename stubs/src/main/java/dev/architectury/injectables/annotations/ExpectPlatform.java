// Stand-in for Architectury's @ExpectPlatform (dev.architectury.injectables.annotations): the
// host's transform makes the marked static method call <package>.<platform>.<Class>Impl.
package dev.architectury.injectables.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ExpectPlatform {
}

/* Stand-in for SpongePowered Mixin: the @Mixin annotation (not the real library). */
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as a mixin into the given target classes; read from bytes by the weaver. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    /** The classes this mixin is applied to. */
    Class<?>[] value() default {};

    /** Targets named by class name, for classes that cannot be referenced. */
    String[] targets() default {};

    /** Ordering priority (recorded only). */
    int priority() default 1000;
}

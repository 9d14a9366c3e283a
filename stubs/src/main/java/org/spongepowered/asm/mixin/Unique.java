/* Stand-in for SpongePowered Mixin: the @Unique annotation (not the real library). */
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mixin member that is added to the target and must not clash with one of its members. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Unique {
    /** Whether a clash is silently ignored instead of reported. */
    boolean silent() default false;
}

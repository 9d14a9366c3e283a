/* Stand-in for SpongePowered Mixin: the @At annotation (not the real library). */
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An injection point: {@code HEAD}, {@code RETURN}, {@code TAIL} or {@code INVOKE} of {@link #target}. */
@Retention(RetentionPolicy.CLASS)
public @interface At {
    /** The kind of injection point. */
    String value();

    /** For {@code INVOKE}: the called method as {@code Lowner;name(args)ret}. */
    String target() default "";
}

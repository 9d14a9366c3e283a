/* Stand-in for SpongePowered Mixin: the @Accessor annotation (not the real library). */
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An abstract mixin getter or setter whose generated body reads or writes a target field. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Accessor {
    /** Name of the target field; empty derives it from {@code getX}/{@code isX}/{@code setX}. */
    String value() default "";
}

/* Stand-in for SpongePowered Mixin: the @ModifyArg annotation (not the real library). */
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Replaces one argument of a call inside the target method with the handler's return value. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyArg {
    /** Target method names, optionally with a descriptor ({@code name(args)ret}). */
    String[] method();

    /** The {@code INVOKE} point whose argument is modified. */
    At at();

    /** Index of the argument; -1 picks the only argument of the handler's type. */
    int index() default -1;
}

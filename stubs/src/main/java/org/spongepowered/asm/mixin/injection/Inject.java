/* Stand-in for SpongePowered Mixin: the @Inject annotation (not the real library). */
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Calls the annotated handler at the given points of the named target methods. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    /** Target method names, optionally with a descriptor ({@code name(args)ret}). */
    String[] method();

    /** Where the handler is called. */
    At[] at();

    /** Whether the handler may cancel the target method. */
    boolean cancellable() default false;
}

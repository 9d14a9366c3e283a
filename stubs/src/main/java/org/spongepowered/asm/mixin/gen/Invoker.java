/* Stand-in for SpongePowered Mixin: the @Invoker annotation (not the real library). */
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An abstract mixin method whose generated body calls the named target method. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Invoker {
    /** Name of the target method; empty derives it from {@code invokeX}/{@code callX}. */
    String value() default "";
}

/* Stand-in for SpongePowered Mixin: CallbackInfo (not the real library). */
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an {@code @Inject} handler of a void method; lets a cancellable handler cancel it. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    /** Created by woven code for the target method {@code name}. */
    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Makes the target method return right after the handler; only for cancellable injections. */
    public void cancel() {
        if (!cancellable) {
            throw new IllegalStateException("The call " + name + " is not cancellable.");
        }
        cancelled = true;
    }
}

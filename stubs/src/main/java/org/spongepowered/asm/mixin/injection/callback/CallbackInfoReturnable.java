/* Stand-in for SpongePowered Mixin: CallbackInfoReturnable (not the real library). */
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an {@code @Inject} handler of a non-void method; carries the value to return. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    /** Created by woven code at HEAD (no value yet). */
    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    /** Created by woven code at RETURN with the value the method was returning. */
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    /** Sets the value the target method returns, and cancels it. */
    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }
}

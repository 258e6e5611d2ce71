// Stand-in for the host (the Mixin library), written from the mod's callers.
package org.spongepowered.asm.mixin.injection.callback;

/** The callback of a method with a result; setReturnValue replaces what the method returns. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String id, R returnValue) {
        super(id);
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }
}

// Stand-in for the host (the Mixin library), written from the mod's callers.
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to each handler; a HEAD handler that cancels makes the host method return at once. */
public class CallbackInfo {
    private final String id;
    private boolean cancelled;

    public CallbackInfo(String id) {
        this.id = id;
    }

    /** The host method's name. */
    public String getId() {
        return id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Never throws, unlike Mixin, which throws when the injection is not cancellable.
     */
    public void cancel() {
        cancelled = true;
    }
}

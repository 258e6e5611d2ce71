// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client;

/** One video option's value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Any value is stored here, while Minecraft first checks it against the option's allowed
     * values.
     */
    public void set(T value) {
        this.value = value;
    }
}

// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.resources;

/** A namespaced resource name, {@code namespace:path}; the namespace defaults to minecraft. */
public record Identifier(String getNamespace, String getPath) {

    /**
     * Accepts any characters, unlike the game, which throws on invalid ones.
     */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text)
                : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getPath;
    }
}

// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.network.chat;

/** Text shown to the player: literal, or a translation key looked up in the language file. */
public interface Component {

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false);
    }

    /** The text as shown. */
    String getString();
}

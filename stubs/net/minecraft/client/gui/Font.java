// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.gui;

/** A fixed-width font: every character is 6 pixels wide. */
public final class Font {
    /**
     * Every character is 6 pixels here, while Minecraft's font gives each glyph its own width.
     */
    public int width(String text) {
        return text.length() * 6;
    }
}

// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Collects what the GUI draws in one frame: filled rectangles and text. */
public final class GuiGraphicsExtractor {
    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        fills.add(new Fill(x1, y1, x2, y2, argb));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        texts.add(new Text(text, x, y, argb));
    }

    public record Fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public record Text(String text, int x, int y, int argb) {
    }
}

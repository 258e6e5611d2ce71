// Stand-in for the host (Minecraft's window), written from the mod's callers.
package com.mojang.blaze3d.platform;

/** The game window: its size in pixels and the display's refresh rate. */
public final class Window {
    private int width;
    private int height;
    private final int refreshRate = 60;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRefreshRate() {
        return refreshRate;
    }
}

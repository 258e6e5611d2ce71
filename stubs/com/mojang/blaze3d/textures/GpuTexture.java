// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** A texture of the stand-in device: it keeps its label, size, usage and format. */
public class GpuTexture implements AutoCloseable {
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    public final String label;
    public final int usage;
    public final GpuFormat format;
    public final int width;
    public final int height;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("texture " + label + " has no pixels: " + width + "x" + height);
        }
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}

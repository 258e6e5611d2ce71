// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {

    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, width, height, useDepth, format);
    }
}

// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A colour texture, and a depth texture when asked, that the world is drawn into. */
public abstract class RenderTarget {
    public int width;
    public int height;
    private GpuTexture color;
    private GpuTextureView colorView;
    private GpuTexture depth;

    protected RenderTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        int usage = GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT;
        color = device.createTexture(label + "/color", usage, format, width, height, 1, 1);
        colorView = device.createTextureView(color);
        if (useDepth) {
            depth = device.createTexture(label + "/depth", usage, GpuFormat.DEPTH32, width, height, 1, 1);
        }
    }

    public GpuTextureView getColorTextureView() {
        return colorView;
    }

    public void destroyBuffers() {
        if (colorView != null) colorView.close();
        if (color != null) color.close();
        if (depth != null) depth.close();
        colorView = null;
        color = null;
        depth = null;
    }
}

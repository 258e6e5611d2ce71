// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

/** Opens render passes and writes buffers on the device. */
public final class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /**
     * clearColor is ignored here; the real encoder clears the target with it.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView target, Optional<?> clearColor) {
        if (target == null || target.isClosed()) {
            throw new IllegalStateException("render pass " + label.get() + " has no open target");
        }
        return new RenderPass(device, label.get(), target);
    }

    /** Copies {@code data} into the buffer; like the real device, the buffer needs USAGE_COPY_DST. */
    public void writeToBuffer(GpuBuffer.Slice slice, ByteBuffer data) {
        if ((slice.buffer().usage & GpuBuffer.USAGE_COPY_DST) == 0) {
            throw new IllegalStateException("buffer " + slice.buffer().label + " was not created with USAGE_COPY_DST");
        }
        slice.buffer().write(data);
    }
}

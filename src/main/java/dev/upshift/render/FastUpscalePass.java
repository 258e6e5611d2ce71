/*
 * Draws one fragment pass that resamples an input texture into an output texture through a linear
 * clamp-to-edge sampler, feeding the shader a 16-byte parameter block. The pipeline is static,
 * built lazily and shared by all instances, while each instance owns its parameter buffer, the
 * keys that buffer was built for, and a failure flag. upscale ensures the pipeline, refreshes the
 * buffer only when input size or sharpness changed, then records the draw. Any throw marks the
 * instance broken until reset(), and close() frees the buffer and clears the keys so the next
 * upscale uploads again.
 */
package dev.upshift.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.upshift.Upshift;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * Single-pass upscale through the {@code fsr_fast} fragment shader.
 *
 * <p>The shader is driven by the {@code FastParams} uniform
 * {@code { float strength, float invInW, float invInH, float _pad }}, where
 * strength = 2^-sharpness. Owns its pipeline registration, uniform buffer,
 * per-upscale sampler lookup, and the per-session broken flag.
 */
public final class FastUpscalePass {
    private static RenderPipeline pipeline;
    private GpuBuffer params;
    /** Last-uploaded sizes/setting — params rewritten only on change, never per frame. */
    private int lastW = -1, lastH = -1;
    /**
     * NaN never equals any float, so after construction or close() the sharpness key cannot match
     * until a real value is stored.
     */
    private float lastSharpness = Float.NaN;
    private boolean broken;

    /**
     * Builds once under the class lock so two threads cannot each create a pipeline; later calls
     * just return the same one in an immutable list.
     */
    public static synchronized List<RenderPipeline> pipelines() {
        if (pipeline == null) {
            BindGroupLayout layout = BindGroupLayout.builder()
                    .withSampler("InSampler")
                    .withUniform("FastParams", UniformType.UNIFORM_BUFFER)
                    .build();
            ColorTargetState target = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);
            pipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("upshift:pipeline/fsr_fast"))
                    .withVertexShader(Identifier.parse("upshift:core/screenquad"))
                    .withFragmentShader(Identifier.parse("upshift:core/fsr_fast"))
                    .withBindGroupLayout(layout)
                    .withColorTargetState(target)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build();
        }
        return List.of(pipeline);
    }

    public boolean isBroken() {
        return broken;
    }

    public void reset() {
        broken = false;
    }

    /** Upscales input into output in one pass, sharpness per the setting. */
    public void upscale(CommandEncoder encoder, GpuTextureView input, int inW, int inH,
            GpuTextureView output, float sharpness) {
        if (broken) {
            return;
        }
        try {
            // Makes sure the static pipeline exists before setPipeline reads it, even if nothing
            // else has called pipelines() yet.
            pipelines();
            ensureParams(inW, inH, sharpness);
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            try (RenderPass pass = encoder.createRenderPass(() -> "upshift/fast", output, Optional.empty())) {
                pass.setPipeline(pipeline);
                pass.bindTexture("InSampler", input, sampler);
                pass.setUniform("FastParams", params);
                pass.draw(3, 1, 0, 0);
            }
        } catch (Throwable t) {
            broken = true;
            Upshift.LOG.error("fast upscale failed; upscaling disabled for this session", t);
        }
    }

    /** Upload the 16-byte {@code FastParams} block on change. */
    private void ensureParams(int inW, int inH, float sharpness) {
        // The null check forces an upload after close() even if the stored keys happen to match.
        if (params != null && lastW == inW && lastH == inH && lastSharpness == sharpness) {
            return;
        }
        // Example: sharpness 0 gives strength 1.0, 1 gives 0.5, 2 gives 0.25; a negative sharpness
        // gives values above 1.
        float strength = (float) Math.pow(2.0, -sharpness);
        ByteBuffer data = MemoryUtil.memAlloc(16);
        // Field order follows the FastParams block, with a zero pad to fill 16 bytes; for a
        // 1280-wide input the second float is 1/1280 = 0.00078125.
        data.putFloat(strength).putFloat(1f / inW).putFloat(1f / inH).putFloat(0.0f);
        data.flip();
        GpuDevice device = RenderSystem.getDevice();
        // Created with COPY_DST so later changes overwrite this buffer in place rather than
        // allocating a new one.
        if (params == null) {
            params = device.createBuffer(() -> "upshift/fast-params",
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, data);
        } else {
            device.createCommandEncoder().writeToBuffer(params.slice(), data);
        }
        // memAlloc memory is off-heap and must be freed by hand once the upload has read it.
        MemoryUtil.memFree(data);
        lastW = inW;
        lastH = inH;
        lastSharpness = sharpness;
    }

    public void close() {
        if (params != null) {
            params.close();
            params = null;
        }
        lastW = -1;
        lastH = -1;
        lastSharpness = Float.NaN;
    }
}

/*
 * Upscales in two fragment passes that a caller issues in turn: easu resamples the input into an
 * output-sized target through a nearest clamp-to-edge sampler, and rcas then filters one texture
 * into another through a linear sampler with a strength derived from sharpness. Both pipelines are
 * built together once and shared statically; each instance owns two constant buffers, the sizes
 * and sharpness they were built for, and a single failure flag. A constant buffer is rebuilt only
 * when its keys change, by closing the old one and creating a new one. A failure in either pass
 * sets the shared flag, so both passes stop until reset().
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
 * FSR 1.0 upscaling (EASU + RCAS).
 *
 * <p>Two fragment passes: {@link #easu} upscales the input to output size and
 * {@link #rcas} sharpens the result. Owns its pipeline registrations, UBO
 * staging, per-upscale sampler lookups, and the per-session broken flag.
 */
public final class Fsr1Pass {
    /** Size in floats of the {@code FsrParams} uniform block. */
    private static final int EASU_FLOATS = 16;
    /** Size in floats of the {@code RcasParams} uniform block. */
    private static final int RCAS_FLOATS = 4;

    private static RenderPipeline easuPipeline;
    private static RenderPipeline rcasPipeline;

    private GpuBuffer easuConstants;
    private GpuBuffer rcasConstants;

    /** Sizes the EASU constants were last built for; they are rebuilt only when one changes. */
    private int conInW = -1, conInH = -1, conOutW = -1, conOutH = -1;
    /** {@code Float.NaN} never compares equal, so the first call always uploads. */
    private float conSharpness = Float.NaN;
    private boolean broken;

    /**
     * Both pipelines share the target state and screen-quad vertex shader and differ in fragment
     * shader and uniform block name; only easuPipeline is tested, as the two are assigned in the
     * same block.
     */
    public static synchronized List<RenderPipeline> pipelines() {
        if (easuPipeline == null) {
            BindGroupLayout easuLayout = BindGroupLayout.builder()
                    .withSampler("InSampler")
                    .withUniform("FsrParams", UniformType.UNIFORM_BUFFER)
                    .build();
            BindGroupLayout rcasLayout = BindGroupLayout.builder()
                    .withSampler("InSampler")
                    .withUniform("RcasParams", UniformType.UNIFORM_BUFFER)
                    .build();
            ColorTargetState target = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);
            easuPipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("upshift:pipeline/fsr_easu"))
                    .withVertexShader(Identifier.parse("upshift:core/screenquad"))
                    .withFragmentShader(Identifier.parse("upshift:core/fsr_easu"))
                    .withBindGroupLayout(easuLayout)
                    .withColorTargetState(target)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build();
            rcasPipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("upshift:pipeline/fsr_rcas"))
                    .withVertexShader(Identifier.parse("upshift:core/screenquad"))
                    .withFragmentShader(Identifier.parse("upshift:core/fsr_rcas"))
                    .withBindGroupLayout(rcasLayout)
                    .withColorTargetState(target)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build();
        }
        return List.of(easuPipeline, rcasPipeline);
    }

    /** EASU pass: upscales input into output. */
    public void easu(CommandEncoder encoder, GpuTextureView input, int inW, int inH,
            GpuTextureView output, int outW, int outH) {
        // One flag guards both passes, so a failed easu also silences rcas, and the reverse.
        if (broken) {
            return;
        }
        try {
            pipelines();
            ensureEasuConstants(inW, inH, outW, outH);
            // EASU reads through a nearest sampler, while rcas below uses a linear one.
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            try (RenderPass pass = encoder.createRenderPass(() -> "upshift/easu", output, Optional.empty())) {
                pass.setPipeline(easuPipeline);
                pass.bindTexture("InSampler", input, sampler);
                pass.setUniform("FsrParams", easuConstants);
                pass.draw(3, 1, 0, 0);
            }
        } catch (Throwable t) {
            broken = true;
            Upshift.LOG.error("FSR 1 EASU failed; upscaling disabled for this session", t);
        }
    }

    /** RCAS pass: sharpens input into output. */
    public void rcas(CommandEncoder encoder, GpuTextureView input, GpuTextureView output, float sharpness) {
        if (broken) {
            return;
        }
        try {
            pipelines();
            ensureRcasConstants(sharpness);
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            try (RenderPass pass = encoder.createRenderPass(() -> "upshift/rcas", output, Optional.empty())) {
                pass.setPipeline(rcasPipeline);
                pass.bindTexture("InSampler", input, sampler);
                pass.setUniform("RcasParams", rcasConstants);
                pass.draw(3, 1, 0, 0);
            }
        } catch (Throwable t) {
            broken = true;
            Upshift.LOG.error("FSR 1 RCAS failed; upscaling disabled for this session", t);
        }
    }

    public boolean isBroken() {
        return broken;
    }

    public void reset() {
        broken = false;
    }

    /** Rebuild the EASU constants — only when a size changes, never per frame. */
    private void ensureEasuConstants(int inW, int inH, int outW, int outH) {
        // There is no null check on the buffer; instead the size keys are -1 whenever
        // easuConstants is null, which the initial values and close() both keep, so the first call
        // after either always rebuilds.
        if (conInW == inW && conInH == inH && conOutW == outW && conOutH == outH) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        // The buffer has no COPY_DST usage, so a change replaces it: the old one is closed before
        // a new one is created.
        if (easuConstants != null) {
            easuConstants.close();
        }
        float iw = inW, ih = inH;
        // Output sizes are clamped to at least 1 so a zero output size does not divide by zero;
        // input sizes are used as given.
        float ow = Math.max(1, outW), oh = Math.max(1, outH);
        // Sixteen floats, written as four rows of four, fill 64 bytes. Example: 1280x720 into
        // 1920x1080 gives a scale of 0.6667 on both axes and an offset of 0.5 * 0.6667 - 0.5 =
        // -0.1667.
        ByteBuffer data = MemoryUtil.memAlloc(EASU_FLOATS * 4);
        // Input/output scale and the matching half-pixel centre offset.
        data.putFloat(iw / ow).putFloat(ih / oh)
                .putFloat(0.5f * iw / ow - 0.5f).putFloat(0.5f * ih / oh - 0.5f);
        // Tap offsets in reciprocal input texels.
        data.putFloat(1f / iw).putFloat(1f / ih).putFloat(1f / iw).putFloat(-1f / ih);
        data.putFloat(-1f / iw).putFloat(2f / ih).putFloat(1f / iw).putFloat(2f / ih);
        // The last row has one vertical offset, four input texels down, and zeros to complete
        // sixteen floats.
        data.putFloat(0.0f).putFloat(4f / ih).putFloat(0.0f).putFloat(0.0f);
        data.flip();
        easuConstants = device.createBuffer(() -> "upshift/easu-constants", GpuBuffer.USAGE_UNIFORM, data);
        MemoryUtil.memFree(data);
        conInW = inW;
        conInH = inH;
        conOutW = outW;
        conOutH = outH;
    }

    /** Convert the sharpness setting, in stops, to the linear RCAS strength. */
    private void ensureRcasConstants(float sharpness) {
        // The NaN key set by construction and close() already fails the comparison, and the null
        // check also covers a buffer released by close().
        if (conSharpness == sharpness && rcasConstants != null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        if (rcasConstants != null) {
            rcasConstants.close();
        }
        // Same mapping as the fast pass: sharpness 0 gives 1.0, 1 gives 0.5, 2 gives 0.25.
        float amount = (float) Math.pow(2.0, -sharpness);
        ByteBuffer data = MemoryUtil.memAlloc(RCAS_FLOATS * 4);
        // The strength sits in the first float; three zeros fill the block to 16 bytes.
        data.putFloat(amount).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
        data.flip();
        rcasConstants = device.createBuffer(() -> "upshift/rcas-constants", GpuBuffer.USAGE_UNIFORM, data);
        MemoryUtil.memFree(data);
        conSharpness = sharpness;
    }

    /**
     * Releases both buffers and resets every key so the next easu and rcas calls rebuild; the
     * static pipelines and the broken flag are left as they are.
     */
    public void close() {
        if (easuConstants != null) {
            easuConstants.close();
            easuConstants = null;
        }
        if (rcasConstants != null) {
            rcasConstants.close();
            rcasConstants = null;
        }
        conInW = -1;
        conInH = -1;
        conOutW = -1;
        conOutH = -1;
        conSharpness = Float.NaN;
    }
}

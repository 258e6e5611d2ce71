/*
 * Upscales and sharpens in a single fragment pass whose uniform block carries a 48-byte header of
 * scale and sharpness values followed by two coefficient tables. The pipeline is built once and
 * shared statically, and the two tables are read once from classpath resources and cached in
 * static arrays for every instance. Each instance owns one parameter buffer, rewritten in place
 * only when input size, output size or sharpness changes. A throw from the pipeline, the upload or
 * table loading sets the broken flag, and later calls do nothing until reset().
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

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * NVIDIA Image Scaling.
 *
 * <p>One fragment pass that upscales and sharpens. The scaler and USM
 * coefficient tables are uploaded together with the sharpness parameters in a
 * single {@code NisParams} uniform block. Owns its pipeline registration, the
 * 2KB coefficient tables, UBO staging, per-upscale sampler lookup, and the
 * per-session broken flag.
 */
public final class NisPass {
    /** Floats per coefficient table. */
    private static final int TABLE_FLOATS = 512;
    private static final int TABLE_BYTES = TABLE_FLOATS * 4;
    /** Header: three vec4s of scale and sharpness parameters. */
    private static final int HEADER_BYTES = 12 * 4;
    /**
     * 48 + 2 * 2048 = 4144 bytes: header first, then the scaler table, then the USM table, in the
     * order ensureParams writes them.
     */
    private static final int BLOCK_BYTES = HEADER_BYTES + 2 * TABLE_BYTES;

    private static RenderPipeline pipeline;

    private GpuBuffer params;
    private int lastW = -1, lastH = -1;
    private int lastOutW = -1, lastOutH = -1;
    private float lastSharpness = Float.NaN;
    private boolean broken;

    public static synchronized List<RenderPipeline> pipelines() {
        if (pipeline == null) {
            BindGroupLayout layout = BindGroupLayout.builder()
                    .withSampler("InSampler")
                    .withUniform("NisParams", UniformType.UNIFORM_BUFFER)
                    .build();
            ColorTargetState target = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);
            pipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("upshift:pipeline/nis_scale"))
                    .withVertexShader(Identifier.parse("upshift:core/screenquad"))
                    .withFragmentShader(Identifier.parse("upshift:core/nis_scale"))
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

    public void upscale(CommandEncoder encoder, GpuTextureView input, int inW, int inH,
            GpuTextureView output, int outW, int outH, float sharpness) {
        if (broken) {
            return;
        }
        try {
            pipelines();
            ensureParams(inW, inH, outW, outH, sharpness);
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            try (RenderPass pass = encoder.createRenderPass(() -> "upshift/nis", output, Optional.empty())) {
                pass.setPipeline(pipeline);
                pass.bindTexture("InSampler", input, sampler);
                pass.setUniform("NisParams", params);
                pass.draw(3, 1, 0, 0);
            }
        } catch (Throwable t) {
            broken = true;
            Upshift.LOG.error("NIS upscale failed; falling back to the fast path", t);
        }
    }

    private void ensureParams(int inW, int inH, int outW, int outH, float sharpness) {
        // The null check forces a full upload after close(), which also resets every key.
        if (params != null && lastW == inW && lastH == inH && lastOutW == outW && lastOutH == outH
                && lastSharpness == sharpness) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        ByteBuffer data = MemoryUtil.memAlloc(BLOCK_BYTES);
        try {
            // Input-to-output scale and input size.
            data.putFloat((float) inW / outW).putFloat((float) inH / outH)
                    .putFloat(inW).putFloat(inH);
            // Sharpness is clamped to 0..1 and centred, so sharpnessMode runs from -0.5 to 0.5,
            // and its sign picks the branch below.
            float sharpnessMode = Math.clamp(sharpness, 0.0f, 1.0f) - 0.5f;
            // Zero or positive mode scales all three factors by 1.25; negative mode uses 1.75 for
            // the ratio and 1.0 for the other two.
            float detectRatioScale = sharpnessMode >= 0.0f ? 1.25f : 1.75f;
            float detectThresholdScale = sharpnessMode >= 0.0f ? 1.25f : 1.0f;
            float sharpnessScale = sharpnessMode >= 0.0f ? 1.25f : 1.0f;
            // Example, sharpness 0.8: mode 0.3 gives min scale 0.4 + 0.3 * 1.25 * 1.2 = 0.85, max
            // scale 2.275, min contrast 0.26 and max contrast 0.725. At sharpness 0.2, mode -0.3
            // gives min contrast 0.14 - 0.096 = 0.044, which the max raises to 0.1.
            float minScaleLimit = Math.max(0.0f, 0.4f + sharpnessMode * sharpnessScale * 1.2f);
            float maxScaleLimit = 1.6f + sharpnessMode * detectRatioScale * 1.8f;
            float minContrastRatio = Math.max(0.1f, 0.14f + sharpnessMode * detectThresholdScale * 0.32f);
            float maxContrastRatio = 0.5f + sharpnessMode * detectThresholdScale * 0.6f;
            // Limits are stored as a minimum plus a range (max minus min), with zeros padding the
            // vec4 rows.
            data.putFloat(minScaleLimit).putFloat(0.0f)
                    .putFloat(maxScaleLimit - minScaleLimit).putFloat(minContrastRatio);
            data.putFloat(maxContrastRatio - minContrastRatio).putFloat(0.0f)
                    .putFloat(sharpnessMode).putFloat(0.0f);
            // Tables copied verbatim.
            data.put(table("coef_scaler.bin"));
            data.put(table("coef_usm.bin"));
            data.flip();
            // The first upload creates the buffer with COPY_DST, and later changes overwrite it in
            // place.
            if (params == null) {
                params = device.createBuffer(() -> "upshift/nis-params",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, data);
            } else {
                device.createCommandEncoder().writeToBuffer(params.slice(), data);
            }
        } finally {
            // Runs even when table() or the upload throws, so the staging memory is never left
            // allocated.
            MemoryUtil.memFree(data);
        }
        // Keys are stored only after the upload returns, so a throw leaves the old keys and the
        // next call after reset() uploads again.
        lastW = inW;
        lastH = inH;
        lastOutW = outW;
        lastOutH = outH;
        lastSharpness = sharpness;
    }

    /** Tables are constant across resolution/setting changes, so read each once and share. */
    private static byte[] scalerTable;
    private static byte[] usmTable;

    /**
     * The first call for each name reads and stores it; any name other than the scaler table is
     * cached as the USM table. The class lock keeps concurrent callers from reading the same
     * resource twice.
     */
    private static synchronized byte[] table(String name) {
        if ("coef_scaler.bin".equals(name) && scalerTable != null) {
            return scalerTable;
        }
        if ("coef_usm.bin".equals(name) && usmTable != null) {
            return usmTable;
        }
        byte[] bytes;
        // An absolute classpath path resolved against the class loader.
        try (InputStream in = NisPass.class.getResourceAsStream("/assets/upshift/nis/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing NIS table " + name);
            }
            bytes = in.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException("could not read NIS table " + name, e);
        }
        // Each table must fill exactly its 2048-byte slot, or the block would not total
        // BLOCK_BYTES.
        if (bytes.length != TABLE_BYTES) {
            throw new IllegalStateException("NIS table " + name + " has " + bytes.length
                    + " bytes, expected " + TABLE_BYTES);
        }
        if ("coef_scaler.bin".equals(name)) {
            scalerTable = bytes;
        } else {
            usmTable = bytes;
        }
        return bytes;
    }

    /**
     * Only the per-instance buffer and keys are cleared; the static pipeline and cached tables
     * stay for reuse.
     */
    public void close() {
        if (params != null) {
            params.close();
            params = null;
        }
        lastW = -1;
        lastH = -1;
        lastOutW = -1;
        lastOutH = -1;
        lastSharpness = Float.NaN;
    }
}

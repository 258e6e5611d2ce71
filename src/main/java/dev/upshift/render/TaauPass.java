/*
 * Blends the current frame with an accumulated history in one fullscreen pass, alternating between
 * two same-size textures so each resolve writes one and reads the other as history. resolve builds
 * a reprojection matrix from the projection and two rotations. It packs that matrix with the
 * current-frame weight and a history flag into an 80-byte uniform buffer, then draws with a lazily
 * built static pipeline. A size change recreates the textures and drops the history; a failure
 * switches the pass off and returns the input unchanged.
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
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.upshift.Upshift;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Accumulating temporal resolve: blends the current world frame with a
 * ping-ponged history resampled through the camera delta, in one fullscreen
 * pass.
 */
public final class TaauPass {
    private static RenderPipeline pipeline;

    /**
     * Ping-pong pair: views[writeIndex] holds the latest output, and the other index holds the
     * frame before it.
     */
    private GpuTexture[] textures = new GpuTexture[2];
    private GpuTextureView[] views = new GpuTextureView[2];
    /**
     * -1 marks that no textures are allocated, so any real size triggers allocation.
     */
    private int width = -1;
    private int height = -1;
    private int writeIndex;
    private GpuTextureView lastOutput;
    /**
     * False after creation, a size change or invalidate; sent to the shader as the last float of
     * the uniform block.
     */
    private boolean hasHistory;

    private GpuBuffer params;
    /**
     * Uniform staging: a 64-byte matrix followed by four floats.
     */
    private final ByteBuffer data = MemoryUtil.memAlloc(80);
    private boolean broken;

    private final Matrix4f warp = new Matrix4f();
    private final Matrix4f rotationInverse = new Matrix4f();
    private final Matrix4f projectionInverse = new Matrix4f();

    public static synchronized List<RenderPipeline> pipelines() {
        if (pipeline == null) {
            BindGroupLayout layout = BindGroupLayout.builder()
                    .withSampler("ColorSampler")
                    .withSampler("HistorySampler")
                    .withUniform("TaauParams", UniformType.UNIFORM_BUFFER)
                    .build();
            // 15: all colour channels written
            ColorTargetState target = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);
            pipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("upshift:pipeline/taau_resolve"))
                    .withVertexShader(Identifier.parse("upshift:core/screenquad"))
                    .withFragmentShader(Identifier.parse("upshift:core/taau_resolve"))
                    .withBindGroupLayout(layout)
                    .withColorTargetState(target)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build();
        }
        return List.of(pipeline);
    }

    public GpuTextureView lastOutput() { return lastOutput; }
    public boolean isBroken() { return broken; }

    /** Forget history, so the next resolve tells the shader there is none. */
    public void invalidate() { hasHistory = false; }

    /**
     * Resolve this frame's colour with history and return the view now holding
     * the blended frame at {@code w x h}.
     *
     * <p>The history is resampled through
     * {@code projection · previous · rotation⁻¹ · projection⁻¹}.
     * {@code currentWeight} is passed to the shader as the weight of the
     * current frame. On any failure the current frame is returned unchanged
     * and the resolve stays off.
     */
    public GpuTextureView resolve(CommandEncoder encoder, GpuTextureView current, int w, int h,
            Matrix4f projection, Matrix4f rotation, Matrix4f previous, float currentWeight) {
        if (broken || current == null) return current;
        try {
            // Runs first, so a size change resets hasHistory before the flag is packed.
            ensure(w, h);
            // Swap before drawing: with writeIndex 0 this writes views[1] and reads views[0],
            // which holds the previous call's output.
            writeIndex ^= 1;
            GpuTextureView target = views[writeIndex];
            GpuTextureView history = views[writeIndex ^ 1];

            // Read right to left: unproject, undo the current rotation, apply the previous one,
            // then reproject.
            warp.set(projection).mul(previous)
                    .mul(rotationInverse.set(rotation).invert())
                    .mul(projectionInverse.set(projection).invert());

            data.clear();
            warp.get(0, data);
            // Layout: bytes 0 to 63 hold the matrix, 64 currentWeight, 68 and 72 zeros, and 76 the
            // history flag as 1 or 0.
            data.position(64);
            data.putFloat(currentWeight);
            data.putFloat(0).putFloat(0).putFloat(hasHistory ? 1f : 0f);
            data.position(0).limit(80);
            // Created before the first write, which then fills all 80 bytes.
            ensureBuffer();
            encoder.writeToBuffer(params.slice(), data);

            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            try (RenderPass pass = encoder.createRenderPass(() -> "upshift/taau", target, Optional.empty())) {
                pass.setPipeline(pipeline);
                // The current frame is sampled with nearest filtering; history lookups land at
                // reprojected, fractional positions and use linear filtering.
                pass.bindTexture("ColorSampler", current,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.bindTexture("HistorySampler", history, sampler);
                pass.setUniform("TaauParams", params);
                pass.draw(3, 1, 0, 0);
            }
            // Set only after a successful draw, so a throw before this point leaves the flag
            // unchanged.
            hasHistory = true;
            lastOutput = target;
            return target;
        } catch (Throwable t) {
            broken = true;
            Upshift.LOG.error("temporal resolve failed; falling back to a plain resize", t);
            return current;
        }
    }

    private void ensure(int w, int h) {
        // A null views[0] covers the state after close, when the sizes are reset too.
        if (width == w && height == h && views[0] != null) return;
        // Old textures are released before new ones are made; the new ones hold no frame yet, so
        // hasHistory is set false below.
        closeAll();
        GpuDevice device = RenderSystem.getDevice();
        int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
        for (int i = 0; i < 2; i++) {
            textures[i] = device.createTexture("upshift/taau" + i, usage,
                    GpuFormat.RGBA8_UNORM, w, h, 1, 1);
            views[i] = device.createTextureView(textures[i]);
        }
        width = w;
        height = h;
        hasHistory = false;
    }

    private void ensureBuffer() {
        if (params != null) return;
        // The contents of this allocation are left as they are; resolve overwrites all 80 bytes
        // right after creation.
        ByteBuffer empty = MemoryUtil.memAlloc(80);
        params = RenderSystem.getDevice().createBuffer(() -> "upshift/taau-params",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, empty);
        MemoryUtil.memFree(empty);
    }

    private void closeAll() {
        for (int i = 0; i < 2; i++) {
            if (views[i] != null) { views[i].close(); views[i] = null; }
            if (textures[i] != null) { textures[i].close(); textures[i] = null; }
        }
        width = -1;
        height = -1;
        // Clearing lastOutput keeps a closed view from being handed out.
        lastOutput = null;
    }

    /**
     * Frees the textures and the uniform buffer; a later resolve recreates both lazily.
     */
    public void close() {
        closeAll();
        if (params != null) { params.close(); params = null; }
    }
}

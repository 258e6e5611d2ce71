/*
 * Synthesises every other displayed frame by warping the last real image to an extrapolated camera
 * rotation, through one shared instance. Each real frame, recordPose feeds the two newest
 * rotations and the projection, and recordWork feeds a smoothed real-frame cost. drawGenerated
 * flips an internal flag on each call that passes its checks, and draws only when the flag turns
 * on. The warp matrix goes into a lazily created uniform buffer and is drawn with a lazily built
 * static pipeline into the window colour target. Any exception, or an average generation cost
 * above 6 ms, sets a broken flag that only reset clears.
 */
package dev.upshift.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.upshift.Upshift;
import dev.upshift.config.FrameGen;
import dev.upshift.config.FsrConfig;
import dev.upshift.overlay.PerfStats;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryUtil;

/**
 * Built-in 2x frame generation: every other frame is synthesised by warping
 * the last real frame to a predicted camera rotation, instead of rendering the
 * world a second time.
 *
 * <p>The warp is pure camera rotation. World-space motion, falling blocks and
 * particles, is what this extrapolation misses.
 */
public final class ReprojectionFg {
    /**
     * Built once by pipelines() and shared by all users; null until first requested.
     */
    private static RenderPipeline pipeline;

    private GpuBuffer warpBuffer;
    /**
     * Holds one 4x4 float matrix (16 floats of 4 bytes), staged for upload to warpBuffer.
     */
    private final ByteBuffer matrixData = MemoryUtil.memAlloc(64);
    private final Matrix4f matrix = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f lastRotation = new Matrix4f();
    private final Matrix4f predictedRotation = new Matrix4f();
    private final Matrix4f inverseScratch = new Matrix4f();
    private final Matrix4f projectionInverse = new Matrix4f();

    /**
     * The two newest real-frame rotations; prediction needs both flags set, which takes two
     * recordPose calls.
     */
    private final Quaternionf last = new Quaternionf();
    private final Quaternionf beforeLast = new Quaternionf();
    private final Quaternionf predicted = new Quaternionf();
    private boolean hasLast, hasBeforeLast;
    /**
     * Flipped by each drawGenerated call that passes its checks; recordPose clears it and counts a
     * real frame.
     */
    private boolean generateThisFrame;

    /**
     * broken stops generation until reset; explained limits the idle message to one per idle
     * stretch; loggedStart logs the first generated frame once.
     */
    private boolean broken, explained, loggedStart;
    /**
     * Exponential moving averages in milliseconds: costMs for a generated frame, workMs for a real
     * frame as fed by recordWork.
     */
    private double costMs, workMs;

    /**
     * Counted since windowStartNs and turned into per-second rates by tickCounters.
     */
    private long realFrames, generatedFrames;
    private long windowStartNs = System.nanoTime();
    private int renderedFps;
    private int generatedFps;

    private static final ReprojectionFg INSTANCE = new ReprojectionFg();

    public static ReprojectionFg get() { return INSTANCE; }

    private ReprojectionFg() {}

    /**
     * Synchronized so concurrent first calls build the pipeline only once; later calls return the
     * cached one in a one-element list.
     */
    public static synchronized List<RenderPipeline> pipelines() {
        if (pipeline == null) {
            BindGroupLayout layout = BindGroupLayout.builder()
                    .withSampler("InSampler")
                    .withUniform("WarpParams", UniformType.UNIFORM_BUFFER)
                    .build();
            // 15: all colour channels written
            ColorTargetState target = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);
            pipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("upshift:pipeline/fgr_reproject"))
                    .withVertexShader(Identifier.parse("upshift:core/screenquad"))
                    .withFragmentShader(Identifier.parse("upshift:core/fgr_reproject"))
                    .withBindGroupLayout(layout)
                    .withColorTargetState(target)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build();
        }
        return List.of(pipeline);
    }

    public boolean isBroken() { return broken; }

    /**
     * Clears both poses, so drawGenerated returns false until recordPose has run twice more; the
     * log flags, frame counters and workMs keep their values.
     */
    public void reset() {
        broken = false;
        costMs = 0;
        hasLast = false;
        hasBeforeLast = false;
        generateThisFrame = false;
    }

    /**
     * Records the camera rotation of a real frame, together with the
     * projection matrix used to turn it into a screen-space warp.
     */
    public void recordPose(Quaternionf rotation, Matrix4f projectionMatrix) {
        // Shift before overwrite: after the first call only hasLast is true, and after the second
        // both are.
        beforeLast.set(last);
        hasBeforeLast = hasLast;
        last.set(rotation);
        hasLast = true;
        projection.set(projectionMatrix);
        // A real frame counted here clears the flag, so the next drawGenerated call that passes
        // its checks flips it on and draws.
        if (generateThisFrame) {
            realFrames++;
            generateThisFrame = false;
        }
    }

    /**
     * Draws one predicted image into the window target when due. Returns true
     * when a frame was produced.
     */
    public boolean drawGenerated(RenderTarget window, GpuTextureView source) {
        if (broken || source == null || window == null) return false;
        if (FsrConfig.get().frameGen != FrameGen.INTERNAL) return false;
        // With menu boost on, nothing is generated while a screen is open.
        if (FsrConfig.get().menuBoost && Minecraft.getInstance().gui.screen() != null) return false;
        // Extrapolation needs two poses, so nothing is drawn before the second recordPose.
        if (!hasLast || !hasBeforeLast) return false;

        long now = System.nanoTime();
        // Counters roll over only on calls that get this far.
        tickCounters(now);

        // Stay idle while a real frame already fits well inside the display
        // interval, unless generation is forced.
        int refresh = refreshRate();
        double budget = refresh > 0 ? 1000.0 / refresh : 1000.0 / 60.0;
        // A workMs of 0 means no real-frame cost has been recorded yet, which never idles.
        // Example: at 144 Hz the budget is 6.94 ms and the threshold 4.86 ms, so a smoothed cost
        // of 3 ms idles; a refresh rate of 0 falls back to 16.67 ms.
        if (!FsrConfig.get().frameGenForce && workMs > 0 && workMs < budget * 0.7) {
            if (!explained) {
                explained = true;
                Upshift.LOG.info("built-in frame generation idle: a real frame costs {} ms"
                        + " against a {} ms display interval, so the display has no room to fill",
                        Math.round(workMs * 10) / 10.0, Math.round(budget * 10) / 10.0);
            }
            return false;
        }
        // Leaving idle re-arms the message for the next idle stretch.
        explained = false;

        // A flip to false returns false without drawing.
        generateThisFrame = !generateThisFrame;
        if (!generateThisFrame) return false;

        long started = System.nanoTime();
        try {
            // Make sure the pipeline and uniform buffer exist before the first draw.
            pipelines();
            ensureBuffer();

            // Extrapolate half an interval beyond the newest pose.
            predicted.set(beforeLast).slerp(last, 1.5f);
            //   view = P * Rlast * Rpred⁻¹ * P⁻¹
            lastRotation.rotation(last);
            predictedRotation.rotation(predicted);
            matrix.set(projection)
                    .mul(lastRotation)
                    .mul(inverseScratch.set(predictedRotation).invert())
                    .mul(projectionInverse.set(projection).invert());

            // clear resets position and limit, and matrix.get(0, ...) writes the 16 floats
            // column-major at absolute offsets without moving the position, so all 64 bytes are
            // then exposed for upload.
            matrixData.clear();
            matrix.get(0, matrixData);
            matrixData.position(0).limit(64);
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(warpBuffer.slice(), matrixData);

            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            // Linear filtering with edge clamping: warped lookups between pixels blend them, and
            // lookups past the border repeat the edge.
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            // Draws into the window colour view with no depth attachment.
            try (RenderPass pass = encoder.createRenderPass(() -> "upshift/fgr",
                    window.getColorTextureView(), Optional.empty())) {
                pass.setPipeline(pipeline);
                pass.bindTexture("InSampler", source, sampler);
                pass.setUniform("WarpParams", warpBuffer);
                // Three vertices, one instance and no vertex buffer, so positions come from the
                // screenquad vertex shader.
                pass.draw(3, 1, 0, 0);
            }
            PerfStats.get().onGeneratedFrame();
            if (!loggedStart) {
                loggedStart = true;
                Upshift.LOG.info("built-in frame generation on: every other frame is a"
                        + " predicted image at camera-pose resolution, the world pass is skipped for it");
            }
            generatedFrames++;

            // The first sample seeds the average and later ones weigh 10%. Example: an average of
            // 5 ms and a 15 ms frame give 4.5 + 1.5 = 6.0 ms, which does not exceed the limit.
            costMs = costMs == 0 ? (System.nanoTime() - started) / 1e6
                    : costMs * 0.9 + (System.nanoTime() - started) / 1e6 * 0.1;
            // Turn the generator off when a predicted frame costs more than
            // 6 ms on average.
            if (costMs > 6.0) {
                broken = true;
                Upshift.LOG.info("built-in frame generation off: a predicted frame costs"
                        + " {} ms here, which is more than it returns", Math.round(costMs * 10) / 10.0);
            }
            return true;
        } catch (Throwable t) {
            broken = true;
            Upshift.LOG.error("generated frame failed; the generator is off for this session", t);
            return false;
        }
    }

    private void tickCounters(long now) {
        // Rates update at most once per second. Example: 150 real frames over a 1.5 s window give
        // a renderedFps of 100.
        if (now - windowStartNs < 1_000_000_000L) return;
        double seconds = (now - windowStartNs) / 1e9;
        renderedFps = (int) Math.round(realFrames / seconds);
        generatedFps = (int) Math.round(generatedFrames / seconds);
        realFrames = 0;
        generatedFrames = 0;
        windowStartNs = now;
    }

    /**
     * Any exception from the window query maps to 0, which drawGenerated treats as 60 Hz.
     */
    private static int refreshRate() {
        try {
            return Minecraft.getInstance().getWindow().getRefreshRate();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private void ensureBuffer() {
        // Created once and reused; close nulls it, so the next generated frame recreates it.
        if (warpBuffer != null) return;
        // Seeded with the identity matrix, whose row and column order agree, then flipped so
        // position 0 and limit 64 cover the data.
        ByteBuffer empty = MemoryUtil.memAlloc(64);
        empty.putFloat(1f).putFloat(0f).putFloat(0f).putFloat(0f);
        empty.putFloat(0f).putFloat(1f).putFloat(0f).putFloat(0f);
        empty.putFloat(0f).putFloat(0f).putFloat(1f).putFloat(0f);
        empty.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(1f);
        empty.flip();
        GpuDevice device = RenderSystem.getDevice();
        warpBuffer = device.createBuffer(() -> "upshift/fgr-params",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, empty);
        // The staging memory is freed right after creation; later contents arrive through
        // writeToBuffer.
        MemoryUtil.memFree(empty);
    }

    public void recordWork(double workMs) {
        // Weighs history at 85%; the first sample is taken as is. Example: 10 ms then 20 ms give
        // 8.5 + 3 = 11.5 ms.
        this.workMs = this.workMs == 0 ? workMs : this.workMs * 0.85 + workMs * 0.15;
    }
    public double workMs() { return workMs; }
    public int renderedFps() { return renderedFps; }
    public int generatedFps() { return generatedFps; }

    /**
     * Releases the uniform buffer; it is recreated lazily if generation runs again.
     */
    public void close() {
        if (warpBuffer != null) {
            warpBuffer.close();
            warpBuffer = null;
        }
    }
}

package dev.upshift.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.upshift.Upshift;
import dev.upshift.config.FsrConfig;
import dev.upshift.config.Upscaler;
import dev.upshift.gpu.Capabilities;
import dev.upshift.gpu.CapabilityReport;
import dev.upshift.overlay.PerfStats;
import dev.upshift.perf.CpuTuner;
import dev.upshift.perf.PerfProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Owns the internal render target and the spatial-upscale flow around it. Begins the world pass
 * here and, once the world has been drawn into the internal target, upscales into the real window
 * target before any GUI draws.
 *
 * <p>Pass selection follows the resolved upscaler and {@link FsrConfig#fastUpscale}: the fast
 * single-pass upscale, the NIS pass, or the full two-pass FSR 1 chain.</p>
 */
public final class UpscaleManager {
    private static final UpscaleManager INSTANCE = new UpscaleManager();

    private final Fsr1Pass fsr1 = new Fsr1Pass();
    private final FastUpscalePass fast = new FastUpscalePass();
    private final NisPass nis = new NisPass();
    private final TaauPass taau = new TaauPass();

    // TAAU state. The 8-phase Halton(2,3) sequence in [0, 1], centered when applied.
    private static final float[][] JITTER = {
            {0.5f, 0.333f}, {0.25f, 0.667f}, {0.75f, 0.111f}, {0.125f, 0.444f},
            {0.625f, 0.778f}, {0.375f, 0.222f}, {0.875f, 0.556f}, {0.062f, 0.889f}
    };
    private int jitterIndex;
    private boolean jitterValid;
    private boolean hasPreviousRotation;
    private final Matrix4f pristineProjection = new Matrix4f();
    private final Matrix4f previousRotation = new Matrix4f();
    private final Matrix4f rotationScratch = new Matrix4f();
    private final Quaternionf rotationQuat = new Quaternionf();
    private final int[] sizeScratch = new int[2];
    private boolean loggedTemporal;
    // Reuse the last world image while a GUI owns the screen, so menu frames don't rebuild the world.
    private boolean hasPresented;
    private int menuReuseLeft;
    private static final int MENU_REUSE_FRAMES = 4;
    private boolean blurHandled;

    private GpuTexture intermediate;
    private GpuTextureView intermediateView;
    private int intermediateW = -1;
    private int intermediateH = -1;

    // The internal render target the world is drawn into, reused across frames while the size holds.
    private RenderTarget worldTarget;
    private int worldW = -1;
    private int worldH = -1;
    // Internal render targets keyed by size, so switching between a few scales reuses allocated
    // textures instead of rebuilding one every frame. Old sizes are retired a while after they stop
    // being used, so held targets do not accumulate.
    private final Map<Long, CachedTarget> targetCache = new LinkedHashMap<>(8, 0.75f, true);
    private long frame;
    private long frameStartNs;
    private static final int CACHE_LIMIT = 10;
    // Retire a target after this many frames of disuse.
    private static final long RETIRE_FRAMES = 180L;

    private Upscaler active = Upscaler.OFF;

    private long lastProbeNs = System.nanoTime();
    // measure mode: cycles this many variants so each gets the same number of probes.
    private static final int MEASURE_PHASES = 3;
    private int measurePhase;
    private boolean warnedNotWired;
    private boolean loggedActive;

    private UpscaleManager() {
    }

    public static UpscaleManager get() {
        return INSTANCE;
    }

    /** The upscaler resolved for the current frame. */
    public Upscaler activeUpscaler() {
        return active;
    }

    /** Feed the frame timers; every 5 s log the measured FPS, timings and internal size. */
    public void probeFps() {
        CpuTuner.get().onFrame();
        PerfStats.get().onFrame();
        long now = System.nanoTime();
        // One 5-second window between log lines; the frame timers above are still fed on every
        // call.
        if (now - lastProbeNs < 5_000_000_000L) {
            return;
        }
        lastProbeNs = now;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        int[] internal = internalSize(mc.getWindow().getWidth(), mc.getWindow().getHeight());
        Upshift.LOG.info("fps={} frame={}ms work={}ms profile={} upscaler={} scale={}x{}",
                mc.getFps(), String.format(Locale.ROOT, "%.1f", CpuTuner.get().averageFrameMs()),
                String.format(Locale.ROOT, "%.1f", CpuTuner.get().workMs()),
                FsrConfig.get().profile, FsrConfig.get().upscaler, internal[0], internal[1]);
        // The readings above belong to the finished window, so measure mode switches only after
        // reporting them.
        if (Boolean.getBoolean("upshift.measure") || Files.exists(Path.of("upshift-measure.flag"))) {
            // Round-robin the three ways to perform the upscale so each gets the same number of probes.
            int phase = measurePhase++ % MEASURE_PHASES;
            FsrConfig cfg = FsrConfig.get();
            cfg.upscaler = phase == 0 ? Upscaler.OFF : Upscaler.FSR1;
            // phase 1 keeps fast single-pass; phase 2 isolates the full two-pass EASU+RCAS chain.
            cfg.fastUpscale = phase != 2;
            Upshift.LOG.info("measure phase {}: {}", phase, phase == 0 ? "off"
                    : phase == 1 ? "fast single pass" : "full EASU + RCAS");
        }
    }

    /** Internal render size derived from the window and the configured render scale. */
    public int[] internalSize(int windowWidth, int windowHeight) {
        float scale = FsrConfig.get().renderScale();
        // Each side is clamped to at least 1 so a tiny scale or window never asks for a zero-size
        // texture. This returns the shared sizeScratch array, which the next call overwrites.
        sizeScratch[0] = Math.max(1, Math.round(windowWidth * scale));
        sizeScratch[1] = Math.max(1, Math.round(windowHeight * scale));
        return sizeScratch;
    }

    /**
     * Shift the projection's center by the next Halton jitter offset in clip space, keeping the
     * unjittered projection for the TAA-U resolve.
     */
    private void applyJitter(int width, int height) {
        // Cleared first so a frame whose camera is not ready never resolves with a stale jitter.
        jitterValid = false;
        var camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        // Only when the camera state has been set up for this frame.
        if (camera == null || !camera.initialized) {
            return;
        }
        // Saves the projection before jittering, so the TAAU resolve reprojects with the
        // unjittered matrix.
        pristineProjection.set(camera.projectionMatrix);
        // The mask wraps the index over the 8 entries of JITTER and stays in range even after the
        // int overflows.
        float[] jitter = JITTER[jitterIndex++ & 7];
        // Maps the [0, 1] Halton sample to [-1, 1] pixels of offset, then to clip space, where one
        // pixel spans 2/size. For example, 0.75 at width 1000 gives (0.25 * 2) / 1000 = 0.0005.
        float jx = (jitter[0] - 0.5f) * 2.0f / width;
        float jy = (jitter[1] - 0.5f) * 2.0f / height;
        // m23 (column 2, row 3) is the projection's w term; scaling the shift by it makes the
        // offset constant in NDC after the perspective divide.
        float projectionW = camera.projectionMatrix.m23();
        camera.projectionMatrix.m20(camera.projectionMatrix.m20() + jx * projectionW);
        camera.projectionMatrix.m21(camera.projectionMatrix.m21() + jy * projectionW);
        jitterValid = true;
    }

    /** True when an upscaler is configured and the render scale is below 1. */
    public boolean scalingActive() {
        return FsrConfig.get().upscaler != Upscaler.OFF && FsrConfig.get().renderScale() < 1.0f;
    }

    /**
     * Begin the world pass this frame. Resolves the upscaler and, when scaling is active, returns the
     * internal target the world should render into; returns null when it should render straight to the
     * window target (no scaling, or the internal target could not be allocated).
     */
    public RenderTarget beginWorld() {
        frameStartNs = System.nanoTime();
        FsrConfig cfg = FsrConfig.get();
        // On first launch pick a profile from the GPU this runs on.
        if (!cfg.profileApplied) {
            cfg.profileApplied = true;
            // The schema gate keeps a profile the user already chose from being overwritten.
            // Setting profileApplied first means this check runs only once per launch.
            if (cfg.schema < 3) {
                PerfProfile chosen = CpuTuner.firstRunProfile(Capabilities.report().gpu());
                cfg.schema = 3;
                CpuTuner.get().apply(chosen);
                Upshift.LOG.info("first launch on {}: {} profile applied",
                        Capabilities.report().gpu().describe(), chosen.id());
            }
        }
        active = resolve(cfg);
        // A failed pass stays off for the session: after NIS the FSR 1 passes present the world,
        // after an FSR 1 pass (fast, EASU or RCAS) it renders natively.
        if (active == Upscaler.NIS && nis.isBroken()) {
            active = Upscaler.FSR1;
        }
        if (fast.isBroken() || fsr1.isBroken()) {
            active = Upscaler.OFF;
        }
        // Temporal and spatial upscalers render into the internal target only when the scale is
        // below 1; otherwise the world draws straight to the window.
        if (active.isSpatial() && scalingActive()) {
            // With menu boost on, drop the menu-blur pass, latched once per launch.
            if (cfg.menuBoost && !blurHandled) {
                blurHandled = true;
                CpuTuner.get().dropMenuBlur();
            }
            Window window = Minecraft.getInstance().getWindow();
            int[] size = internalSize(window.getWidth(), window.getHeight());
            try {
                ensureWorldTarget(size[0], size[1]);
                // Once the resolve has failed, TAAU frames are a plain resize, so they are not jittered.
                if (active == Upscaler.TAAU && !taau.isBroken()) {
                    applyJitter(size[0], size[1]);
                }
                return worldTarget;
            } catch (Throwable t) {
                Upshift.LOG.error("could not allocate the internal render target; staying at native resolution", t);
                // With active set to OFF, endWorld becomes a no-op for this frame.
                active = Upscaler.OFF;
            }
        }
        return null;
    }

    /**
     * Menu frame with frame generation active: present a synthesized world frame through the
     * reprojection shader instead of the reused last world image. Pose rotation comes from
     * {@link #recordPose}.
     */
    public boolean drawGeneratedFrame(RenderTarget window) {
        if (worldTarget == null || !scalingActive()) {
            return false;
        }
        GpuTextureView source = active == Upscaler.TAAU && taau.lastOutput() != null
                ? taau.lastOutput() : worldTarget.getColorTextureView();
        return ReprojectionFg.get().drawGenerated(window, source);
    }

    /**
     * Frame presented behind a GUI screen, reusing the last world image instead of rendering the
     * world again. The present cadence adapts to measured per-frame cost. Returns true when the
     * world image was presented and drawing should stop.
     */
    public boolean menuFrame(RenderTarget window) {
        // Reuse needs a world image already presented into the window target; hasPresented is only
        // set once endWorld presents one.
        if (!FsrConfig.get().menuBoost || !hasPresented || worldTarget == null || !active.isSpatial() || !scalingActive()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.gui.screen() == null) {
            // Leaving the menu resets the budget, so the first frame behind the next screen is
            // rendered for real.
            menuReuseLeft = 0;
            return false;
        }
        // When the budget runs out, this frame renders the world normally and the budget is
        // refilled.
        if (menuReuseLeft <= 0) {
            // Adaptive cadence off measured per-frame cost: light frames reuse 3 in 4,
            // heavy frames (over 6 ms) reuse 1 in 2.
            double workMs = CpuTuner.get().workMs();
            // Cost of 6 ms or less: 3 reused frames per real one. Over 6 ms: 1 reused per real
            // one. The -1 counts the real frame that this call lets through by returning false.
            menuReuseLeft = (workMs > 6.0 ? 2 : MENU_REUSE_FRAMES) - 1;
            return false;
        }
        GpuTextureView source = active == Upscaler.TAAU && taau.lastOutput() != null
                ? taau.lastOutput() : worldTarget.getColorTextureView();
        try {
            if (!present(window, source)) {
                // A skipped or failed present leaves no fresh image, so the cadence restarts with
                // a real frame.
                menuReuseLeft = 0;
                return false;
            }
            menuReuseLeft--;
            PerfStats.get().onMenuFrame();
            return true;
        } catch (Throwable t) {
            // Never let a failed reuse kill the frame, just resume normal rendering.
            menuReuseLeft = 0;
            Upshift.LOG.error("could not reuse the world image behind a screen; menus render normally", t);
            return false;
        }
    }

    /**
     * Record this frame's work time and stamp the world's camera pose for frame generation.
     */
    public void recordPose() {
        // Zeroed on read, so a frame with no beginWorld before this call records no work time.
        long start = frameStartNs;
        frameStartNs = 0;
        if (start != 0) {
            // Time since beginWorld is this frame's measured work.
            double workMs = (System.nanoTime() - start) / 1_000_000.0;
            CpuTuner.get().recordWork(workMs);
            ReprojectionFg.get().recordWork(workMs);
        }
        Minecraft mc = Minecraft.getInstance();
        // No world loaded: there is no pose to record.
        if (mc.level == null) {
            return;
        }
        CameraRenderState cameraState = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        if (cameraState == null || !cameraState.initialized) {
            return;
        }
        ReprojectionFg.get().recordPose(
                rotationQuat.setFromNormalized(cameraState.viewRotationMatrix),
                cameraState.projectionMatrix);
    }

    /**
     * Finish the world pass: upscale the internal target into {@code main} so the rest of the GUI
     * pass draws on top of the full-resolution image. Must run before anything else touches {@code main}.
     */
    public void endWorld(RenderTarget main) {
        if (!active.isSpatial() || worldTarget == null || main == null) {
            return;
        }
        // A broken FSR 1 pass: stop upscaling.
        if (active == Upscaler.FSR1 && fsr1.isBroken()) {
            active = Upscaler.OFF;
            return;
        }
        try {
            GpuTextureView source = worldTarget.getColorTextureView();
            if (active == Upscaler.TAAU && jitterValid) {
                var camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
                if (camera != null) {
                    rotationScratch.rotation(rotationQuat.setFromNormalized(camera.viewRotationMatrix));
                    if (!hasPreviousRotation) {
                        // Seeding history with the current rotation gives zero reprojection motion
                        // on the first frame.
                        previousRotation.set(rotationScratch); // first frame: zero motion, not garbage
                        hasPreviousRotation = true;
                    }
                    // history_uv = uv + reproject(cur -> prev): the PREVIOUS frame's rotation is
                    // the history camera; resolve with this frame's.
                    source = taau.resolve(RenderSystem.getDevice().createCommandEncoder(),
                            source, worldTarget.width, worldTarget.height,
                            pristineProjection, rotationScratch, previousRotation, 0.12f);
                    // Stored after the resolve so the next frame uses this frame's rotation as its
                    // history camera.
                    previousRotation.set(rotationScratch);
                }
            }
            // Jitter is consumed once per frame; beginWorld must apply it again before the next
            // resolve.
            jitterValid = false;
            if (present(main, source)) {
                hasPresented = true; // main holds a full world image: menus may reuse it
            }
        } catch (Throwable t) {
            Upshift.LOG.error("upscale failed; the world stays at internal resolution this frame", t);
            active = Upscaler.OFF;
        }
    }

    /**
     * Present {@code source} into the full-resolution {@code main} target: fast single-pass (also
     * after the TAAU resolve), NIS, or full EASU+RCAS. Returns true when a present was issued (so
     * {@code main} holds a full world image), false when the sizes already match or a pass broke.
     */
    private boolean present(RenderTarget main, GpuTextureView source) {
        int inW = worldTarget.width;
        int inH = worldTarget.height;
        int outW = main.width;
        int outH = main.height;
        // At exactly native resolution there is nothing to upscale, so the present is skipped.
        if (inW == outW && inH == outH) {
            return false;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        if (active == Upscaler.TAAU) {
            // TAAU output is already anti-aliased, so it is finished with the single-pass upscale
            // and not the EASU chain.
            fast.upscale(encoder, source, inW, inH, main.getColorTextureView(), FsrConfig.get().sharpness);
            if (fast.isBroken()) {
                active = Upscaler.OFF;
                return false;
            }
            // Not logged for the plain resize that follows a failed resolve.
            if (!loggedTemporal && !taau.isBroken()) {
                loggedTemporal = true;
                Upshift.LOG.info("temporal resolve active: {}x{} internal -> {}x{} window, history reprojected by camera rotation",
                        inW, inH, outW, outH);
            }
        } else if (active == Upscaler.NIS) {
            nis.upscale(encoder, source, inW, inH, main.getColorTextureView(), outW, outH, FsrConfig.get().sharpness);
            if (nis.isBroken()) {
                // A broken NIS pass falls back to FSR1 for later frames. This frame still returns
                // true even if its NIS output is incomplete.
                active = Upscaler.FSR1;
            }
        } else if (FsrConfig.get().fastUpscale) {
            fast.upscale(encoder, source, inW, inH, main.getColorTextureView(), FsrConfig.get().sharpness);
            if (fast.isBroken()) {
                active = Upscaler.OFF;
                return false;
            }
        } else {
            // The EASU output needs its own full-size texture because RCAS samples it while
            // writing to main.
            ensureIntermediate(outW, outH);
            fsr1.easu(encoder, source, inW, inH, intermediateView, outW, outH);
            if (fsr1.isBroken()) {
                active = Upscaler.OFF;
                return false;
            }
            fsr1.rcas(encoder, intermediateView, main.getColorTextureView(), FsrConfig.get().sharpness);
            if (fsr1.isBroken()) {
                active = Upscaler.OFF;
                return false;
            }
        }
        if (!loggedActive) {
            loggedActive = true;
            // Logged once per launch whichever spatial path ran first.
            Upshift.LOG.info("FSR 1 active: {}x{} internal -> {}x{} window", inW, inH, outW, outH);
        }
        return true;
    }

    /**
     * Resolve which upscaler to use. The requested one is used when runnable on this device;
     * otherwise, with auto-fallback on, the first runnable of FSR 3.1, FSR 2, NIS and FSR 1.
     */
    private Upscaler resolve(FsrConfig cfg) {
        Upscaler requested = cfg.upscaler;
        if (requested == Upscaler.OFF) {
            return Upscaler.OFF;
        }
        CapabilityReport report = Capabilities.report();
        List<Upscaler> runnable = report.runnableUpscalers();
        // A runnable upscaler whose native pass is not wired here resolves to FSR 1, whose fast or
        // EASU + RCAS passes present it.
        if (runnable.contains(requested)) {
            if (!requested.isImplementedHere() && !warnedNotWired) {
                warnedNotWired = true;
                Upshift.LOG.warn("{} is runnable on this device but its native pass is not wired yet; resolving with FSR 1 for now", requested);
            }
            return requested.isImplementedHere() ? requested : Upscaler.FSR1;
        }
        if (!cfg.autoFallback) {
            return Upscaler.OFF;
        }
        // Fixed fallback priority, tried in order; the first runnable one wins.
        for (Upscaler fallback : new Upscaler[] {Upscaler.FSR31, Upscaler.FSR2, Upscaler.NIS, Upscaler.FSR1}) {
            if (runnable.contains(fallback)) {
                return fallback.isImplementedHere() ? fallback : Upscaler.FSR1;
            }
        }
        return Upscaler.OFF;
    }

    /** Allocate (or reuse) the internal color target the world is rendered into. */
    private void ensureWorldTarget(int width, int height) {
        frame++;
        // Packs width into the high 32 bits and height into the low 32, so each size maps to one
        // key; the mask keeps a negative height from sign-extending over the width bits. For
        // example, 1280x720 becomes (1280 << 32) | 720.
        long key = ((long) width << 32) | (height & 0xFFFFFFFFL);
        CachedTarget cached = targetCache.get(key);
        if (cached == null) {
            // depth is required: world geometry must depth-test against itself.
            cached = new CachedTarget(new TextureTarget("upshift/world", width, height, true,
                    GpuFormat.RGBA8_UNORM));
            targetCache.put(key, cached);
        }
        cached.lastFrame = frame;
        // The current target and its size are swapped only when the size changes. Cached targets
        // are reused, so nothing is reallocated here.
        if (worldTarget != cached.target) {
            worldTarget = cached.target;
            worldW = width;
            worldH = height;
        }
        retireUnused(key);
    }

    /** Destroy long-unused targets and drop them from the cache once it exceeds its limit. */
    private void retireUnused(long currentKey) {
        if (targetCache.size() <= CACHE_LIMIT) {
            return;
        }
        Iterator<Map.Entry<Long, CachedTarget>> it = targetCache.entrySet().iterator();
        // Stops as soon as the cache is back at the limit. Entries used within RETIRE_FRAMES are
        // skipped, so the cache can stay above CACHE_LIMIT until older ones age out.
        while (it.hasNext() && targetCache.size() > CACHE_LIMIT) {
            Map.Entry<Long, CachedTarget> entry = it.next();
            CachedTarget candidate = entry.getValue();
            // The current key is never retired, even when it is stale, because worldTarget points
            // at it. A retired target has not been drawn into for RETIRE_FRAMES frames, so its
            // buffers are freed now.
            if (entry.getKey() != currentKey && frame - candidate.lastFrame >= RETIRE_FRAMES) {
                candidate.target.destroyBuffers();
                it.remove();
            }
        }
    }

    private static final class CachedTarget {
        private final RenderTarget target;
        private long lastFrame;

        private CachedTarget(RenderTarget target) {
            this.target = target;
        }
    }

    /** Allocate (or reuse) the full-resolution EASU output the RCAS pass samples. */
    private void ensureIntermediate(int width, int height) {
        if (intermediateView != null && intermediateW == width && intermediateH == height) {
            return;
        }
        closeIntermediate();
        GpuDevice device = RenderSystem.getDevice();
        // RENDER_ATTACHMENT (EASU writes) | TEXTURE_BINDING (RCAS samples).
        int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
        intermediate = device.createTexture("upshift/easu", usage, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        intermediateView = device.createTextureView(intermediate);
        intermediateW = width;
        intermediateH = height;
    }

    private void closeIntermediate() {
        if (intermediateView != null) {
            intermediateView.close();
            intermediateView = null;
        }
        if (intermediate != null) {
            intermediate.close();
            intermediate = null;
        }
        intermediateW = -1;
        intermediateH = -1;
    }

    public void close() {
        closeIntermediate();
        taau.close();
        nis.close();
        // Resets temporal and menu-reuse state so that after a reopen the next frame seeds fresh
        // history and renders for real.
        hasPreviousRotation = false;
        hasPresented = false;
        menuReuseLeft = 0;
        fsr1.close();
        fast.close();
        if (worldTarget != null) {
            // The same target is also held in targetCache, so the loop below calls destroyBuffers
            // on it again.
            worldTarget.destroyBuffers(); // frees the color and depth buffers
            worldTarget = null;
        }
        for (CachedTarget cached : targetCache.values()) {
            cached.target.destroyBuffers();
        }
        targetCache.clear();
        worldW = -1;
        worldH = -1;
    }
}

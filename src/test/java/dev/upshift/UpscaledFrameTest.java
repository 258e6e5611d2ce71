/*
 * Starts the game once, joins a world and turns off dynamic scaling, then renders single frames
 * under a chosen upscaler, scale and fast-path setting and compares the passes each frame records.
 * The config object is shared by every test and changed in place, so each test sets the fields it
 * relies on, and the tests that change autoFallback or the device put them back. Further checks
 * cover the static pipeline list, internal-size rounding and the TAAU projection jitter.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.upshift.config.FsrConfig;
import dev.upshift.config.Upscaler;
import dev.upshift.gpu.Capabilities;
import dev.upshift.render.UpscaleManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Frames of the stand-in game, 1000x500, through GameRendererMixin. */
class UpscaledFrameTest {
    /**
     * The world at a 0.67 scale of 1000x500: 1000*0.67=670 and 500*0.67=335, drawn into the mod's
     * own target.
     */
    private static final String WORLD_SMALL = "minecraft/world upshift/world/color 670x335";
    /**
     * With no upscaling the world goes straight into the main target at window size.
     */
    private static final String WORLD_NATIVE = "minecraft/world minecraft:main/color 1000x500";
    private static Minecraft mc;
    private static FsrConfig cfg;

    @BeforeAll
    static void start() throws Exception {
        mc = Host.start("frames");
        mc.joinWorld();
        cfg = FsrConfig.get();
        // With dynamic scaling off, each frame renders at exactly the customScale set for it.
        cfg.dynamicScale = false;
    }

    /**
     * Sets three fields on the shared config and renders one frame, returning its passes; any
     * other field keeps whatever an earlier test left.
     */
    private static List<String> frameWith(Upscaler upscaler, float scale, boolean fast) {
        cfg.upscaler = upscaler;
        cfg.customScale = scale;
        cfg.fastUpscale = fast;
        return Host.passes(mc.runFrame());
    }

    @Test
    void theWorldIsDrawnSmallThenTheChosenPassPresentsIntoTheWindow() {
        // TAAU alternates between two history targets, so taau1 is mapped to taau0 to make the
        // check independent of which one this frame wrote.
        assertEquals(List.of(WORLD_SMALL, "upshift/taau upshift/taau0 670x335", "upshift/fast minecraft:main/color 1000x500"),
                frameWith(Upscaler.TAAU, 0.67f, true).stream().map(p -> p.replace("taau1", "taau0")).toList());
        assertEquals(List.of(WORLD_SMALL, "upshift/fast minecraft:main/color 1000x500"),
                frameWith(Upscaler.FSR1, 0.67f, true));
        // Without the fast path FSR1 takes two passes: EASU upscales into a window-sized
        // intermediate, then RCAS writes the main target.
        assertEquals(List.of(WORLD_SMALL, "upshift/easu upshift/easu 1000x500", "upshift/rcas minecraft:main/color 1000x500"),
                frameWith(Upscaler.FSR1, 0.67f, false));
        assertEquals(List.of(WORLD_SMALL, "upshift/nis minecraft:main/color 1000x500"),
                frameWith(Upscaler.NIS, 0.67f, true));
    }

    @Test
    void nativeRenderingWhenTheUpscalerIsOffOrTheScaleIsOne() {
        assertEquals(List.of(WORLD_NATIVE), frameWith(Upscaler.OFF, 0.67f, true));
        // A scale of exactly 1.0 counts as native even with an upscaler chosen.
        assertEquals(List.of(WORLD_NATIVE), frameWith(Upscaler.FSR1, 1.0f, true));
    }

    @Test
    void aBlockedRequestFallsBackToTheFirstRunnableOnlyWithAutoFallback() {
        // FSR2 is blocked here, so with autoFallback the first runnable choice, NIS, draws the
        // frame and is reported as active.
        cfg.autoFallback = true;
        assertEquals(List.of(WORLD_SMALL, "upshift/nis minecraft:main/color 1000x500"),
                frameWith(Upscaler.FSR2, 0.67f, true));
        assertEquals(Upscaler.NIS, UpscaleManager.get().activeUpscaler());

        cfg.autoFallback = false;
        // Without autoFallback the blocked request renders natively and the active upscaler reads
        // OFF.
        assertEquals(List.of(WORLD_NATIVE), frameWith(Upscaler.FSR2, 0.67f, true));
        assertEquals(Upscaler.OFF, UpscaleManager.get().activeUpscaler());
        // Restored because the config is shared with the other tests.
        cfg.autoFallback = true;
    }

    @Test
    void aRunnableUpscalerNotWiredHereIsPresentedByTheFsr1Passes(@TempDir Path natives) throws Exception {
        // Empty library files on java.library.path and an AMD device reported as Vulkan set up the
        // case where FSR2 is runnable; Capabilities.invalidate forces a fresh probe of them.
        Files.createFile(natives.resolve("libupshift_core.so"));
        Files.createFile(natives.resolve("libffx.so"));
        System.setProperty("java.library.path", natives.toString());
        RenderSystem.initDevice(new DeviceInfo("AMD Radeon RX 7800 XT", "AMD", "driver 1", "Vulkan"));
        Capabilities.invalidate();
        try {
            // FSR2 is runnable but has no passes wired here, so the frame is expected to use the
            // FSR1 fast pass.
            assertEquals(List.of(WORLD_SMALL, "upshift/fast minecraft:main/color 1000x500"),
                    frameWith(Upscaler.FSR2, 0.67f, true));
        } finally {
            // Puts back the Host.STAND_IN device and probes again even when the assertion fails,
            // so later tests see the usual device.
            RenderSystem.initDevice(Host.STAND_IN);
            Capabilities.invalidate();
        }
    }

    @Test
    void staticPipelinesHoldVanillaFirstThenTheModsAllCompiled() {
        List<RenderPipeline> pipelines = RenderPipelines.getStaticPipelines();

        // Order matters: vanilla's world pipeline comes first, then the mod's six in this fixed
        // order.
        assertEquals(List.of("minecraft:pipeline/world", "upshift:pipeline/fsr_easu", "upshift:pipeline/fsr_rcas",
                        "upshift:pipeline/fsr_fast", "upshift:pipeline/nis_scale", "upshift:pipeline/fgr_reproject",
                        "upshift:pipeline/taau_resolve"),
                pipelines.stream().map(p -> p.location().toString()).toList());
        // precompilePipeline returns false when a shader source cannot be read, so this checks
        // that every listed pipeline's shaders are on the classpath.
        assertTrue(pipelines.stream().allMatch(RenderSystem.getDevice()::precompilePipeline));
    }

    @Test
    void internalSizeRoundsEachSideAndNeverReachesZero() {
        // Each side is scaled on its own and kept at least 1: 1001*0.25=250.25 gives 250, and
        // 3*0.25=0.75 gives 1.
        cfg.customScale = 0.25f;
        assertArrayEquals(new int[] {250, 1}, UpscaleManager.get().internalSize(1001, 3));
        cfg.customScale = 0.1f; // clamped to 0.25
        // The result matches a 0.25 scale: 1000*0.25=250 and 500*0.25=125.
        assertArrayEquals(new int[] {250, 125}, UpscaleManager.get().internalSize(1000, 500));
        cfg.customScale = 0.67f;
        assertArrayEquals(new int[] {670, 335}, UpscaleManager.get().internalSize(1000, 500));
    }

    @Test
    void taauJittersTheProjectionThroughTheEightHaltonOffsetsInPixels() {
        // The first eight base-2 Halton values; the last is within the 1e-3 tolerance of 1/16. A
        // measured value of 0.5 means no shift, and 0.75 means a quarter internal pixel to the
        // right, an NDC x of about 0.25*2/670≈0.00075.
        float[] halton = {0.5f, 0.25f, 0.75f, 0.125f, 0.625f, 0.375f, 0.875f, 0.062f};
        List<Float> offsets = new ArrayList<>();
        // Nine frames cover the eight-step cycle plus one, so the wrap back to the start is
        // checked too.
        for (int i = 0; i < 9; i++) {
            frameWith(Upscaler.TAAU, 0.67f, true);
            // A point on the view axis lands off centre by exactly the jitter once the jittered
            // projection is applied.
            Vector4f clip = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState
                    .projectionMatrix.transform(new Vector4f(0, 0, -10, 1));
            // Back from NDC to a fraction of an internal pixel, as the sequence is written.
            offsets.add(clip.x / clip.w * 670 / 2 + 0.5f);
        }
        // The cycle may start anywhere because earlier tests already rendered TAAU frames, so the
        // first offset is located in the table and the rest must follow it modulo 8; an offset
        // matching no entry runs the index past the array and throws.
        int first = 0;
        while (Math.abs(halton[first] - offsets.getFirst()) > 1e-3) first++;
        for (int i = 0; i < 9; i++) {
            assertEquals(halton[(first + i) % 8], offsets.get(i), 1e-3, "frame " + i);
        }
    }
}

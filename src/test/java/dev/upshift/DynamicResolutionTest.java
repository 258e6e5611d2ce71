package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.upshift.config.FsrConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicResolutionTest {
    private static Minecraft mc;
    private static FsrConfig cfg;

    @BeforeAll
    static void start() throws Exception {
        mc = Host.start("dynamic");
        mc.joinWorld();
        cfg = FsrConfig.get();
    }

    /** Renders frames of this full-size cost until the scale moves, or for the given time. */
    private static float runUntilScaleMoves(double worldFrameMs, long millis) {
        // The cost is given at full size and shrinks with the render area, so the same value costs
        // less at a lower scale.
        mc.gameRenderer.worldFrameMs = worldFrameMs;
        float before = cfg.customScale;
        // Gives up after the time limit when the scale never moves; the caller then sees the
        // unchanged value.
        long until = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < until && cfg.customScale == before) mc.runFrame();
        return cfg.customScale;
    }

    @Test
    void slowFramesStepDownFastOnesUpWithinBoundsAndQuickReversalsAreHeld() {
        cfg.dynamicScale = true;
        // 60 fps is 16.7 ms a frame, which the 18.3 and 13.7 ms lines below sit around.
        cfg.targetFps = 60;
        cfg.customScale = 0.4f;

        // About 60 ms of work at 40%: over the 18.3 ms line, down one tenth, and no lower than 0.3.
        assertEquals(0.3f, runUntilScaleMoves(400, 3000));
        // Already at the 0.3 floor, so more slow frames leave it there.
        assertEquals(0.3f, runUntilScaleMoves(400, 1000));
        // No work: under 13.7 ms, up one tenth (the first reversal is free).
        assertEquals(0.4f, runUntilScaleMoves(0, 3000));
        // Slow again within 1.5 s of that reversal: held back.
        assertEquals(0.4f, runUntilScaleMoves(300, 1000));
    }

    @Test
    void theScaleStaysPutBehindAScreen() {
        cfg.dynamicScale = true;
        cfg.customScale = 0.5f;
        // With a screen open the tuner must not move the scale, even with no work at all.
        mc.gui.setScreen(new InventoryScreen(mc.player));

        assertEquals(0.5f, runUntilScaleMoves(0, 1200));
        mc.gui.setScreen(null);
    }
}

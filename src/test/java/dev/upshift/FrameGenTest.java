/*
 * Runs one game with dynamic scaling off, internal frame generation on and each world frame cheap.
 * It checks that forced generation alternates real frames with reprojected ones, and that without
 * forcing every frame draws the world. Both tests share the game and the config, so each sets
 * frameGenForce itself before running frames.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.config.FrameGen;
import dev.upshift.config.FsrConfig;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrameGenTest {
    private static Minecraft mc;
    private static FsrConfig cfg;

    @BeforeAll
    static void start() throws Exception {
        mc = Host.start("frame-gen");
        mc.joinWorld();
        cfg = FsrConfig.get();
        cfg.dynamicScale = false;
        cfg.frameGen = FrameGen.INTERNAL;
        // A 1 ms world frame keeps real frames short.
        mc.gameRenderer.worldFrameMs = 1.0;
    }

    @Test
    void forcedGenerationReplacesEveryOtherWorldPassWithAReprojection() {
        cfg.frameGenForce = true;
        // Eight frames are run and only the last six are checked.
        List<Minecraft.Frame> frames = Host.frames(mc, 8).subList(2, 8);

        int generated = 0;
        for (int i = 0; i < frames.size(); i++) {
            List<String> passes = Host.passes(frames.get(i));
            if (!Host.drewWorld(frames.get(i))) {
                // A generated frame has exactly one pass: the reprojection into the main colour
                // target at the full 1000x500 window size.
                assertEquals(List.of("upshift/fgr minecraft:main/color 1000x500"), passes);
                generated++;
                // For the first checked frame the one before it is outside the list, so the frame
                // after it is checked instead.
                assertTrue(Host.drewWorld(frames.get(i == 0 ? 1 : i - 1)), "two generated frames in a row");
            }
        }
        // Six alternating frames give three generated ones.
        assertEquals(3, generated);
    }

    @Test
    void idleWhileARealFrameFitsTheDisplayInterval() {
        cfg.frameGenForce = false;
        long until = System.nanoTime() + 1_000_000_000L;
        while (System.nanoTime() < until) mc.runFrame();

        assertTrue(Host.frames(mc, 10).stream().allMatch(Host::drewWorld));
    }
}

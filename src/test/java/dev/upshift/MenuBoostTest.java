package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.upshift.config.FsrConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.junit.jupiter.api.Test;

class MenuBoostTest {

    /** Runs frames for about 1.1 s, so the tuner's last half-second window holds only this cost. */
    private static void settle(Minecraft mc, double worldFrameMs) {
        mc.gameRenderer.worldFrameMs = worldFrameMs;
        long until = System.nanoTime() + 1_100_000_000L;
        while (System.nanoTime() < until) mc.runFrame();
    }

    private static List<Boolean> worldDrawnBehindAScreen(Minecraft mc, int frames) {
        mc.gui.setScreen(new InventoryScreen(mc.player));
        // Opened before the frames and closed after, so each call starts with a drawn frame.
        List<Boolean> drawn = Host.frames(mc, frames).stream().map(Host::drewWorld).toList();
        mc.gui.setScreen(null);
        return drawn;
    }

    @Test
    void behindAScreenTheLastImageIsReusedThreeInFourLightOneInTwoHeavy() throws Exception {
        Minecraft mc = Host.start("menu-boost");
        mc.joinWorld();
        // Fixed scale, so the heavy case below stays at 67%.
        FsrConfig.get().dynamicScale = false;

        // 1 ms at full size is far under the 6 ms line, so the light pattern applies.
        settle(mc, 1.0);
        assertEquals(List.of(true, false, false, false, true, false, false, false), worldDrawnBehindAScreen(mc, 8));

        // 20 ms at full size is about 9 ms of work at 67%: over the 6 ms line.
        settle(mc, 20.0);
        assertEquals(List.of(true, false, true, false), worldDrawnBehindAScreen(mc, 4));
    }
}

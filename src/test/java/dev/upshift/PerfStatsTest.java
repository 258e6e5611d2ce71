/*
 * Feeds the frame-time statistics a run of cheap frames with one slow frame. It checks the sample
 * count, the order of the graph window, the percentile and the average against values computed
 * from that same window.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.config.FsrConfig;
import dev.upshift.overlay.PerfStats;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The frame-time statistics behind the HUD, fed by the game's frames. */
class PerfStatsTest {

    @Test
    void averageNinetyNinthPercentileAndTheGraphWindowOldestFirst() throws Exception {
        Minecraft mc = Host.start("perf-stats");
        mc.joinWorld();
        // Keeps the render scale fixed, so frame cost follows worldFrameMs alone.
        FsrConfig.get().dynamicScale = false;
        PerfStats stats = PerfStats.get();

        mc.gameRenderer.worldFrameMs = 4.0;
        Host.frames(mc, 15);
        // After 15 frames there are only 14 intervals, so the percentile still reads 0.
        assertEquals(0.0, stats.worstPercentMs(), "under 20 samples there is no percentile");
        Host.frames(mc, 10);
        mc.gameRenderer.worldFrameMs = 400.0; // one frame of about 180 ms
        mc.runFrame();
        mc.gameRenderer.worldFrameMs = 4.0;
        Host.frames(mc, 12);
        Thread.sleep(110); // past the 100 ms between recomputations
        mc.runFrame();

        // 39 frames give 38 intervals; the spike is the slowest, so the 99th percentile.
        double[] graph = stats.recent(240);
        // samples becomes one more than the index of the last positive entry, so empty slots after
        // it are not counted.
        int samples = 0;
        int slowest = 0;
        double sum = 0;
        for (int i = 0; i < graph.length; i++) {
            if (graph[i] > 0) samples = i + 1;
            // The strict > keeps the earliest index if two entries are equally slow.
            if (graph[i] > graph[slowest]) slowest = i;
            sum += graph[i];
        }
        assertEquals(38, samples);
        assertTrue(graph[slowest] > 170, "spike " + graph[slowest]);
        assertEquals(samples - 13, slowest, "oldest first: the spike is 13 samples from the end");
        // With 38 samples the 99th percentile lands on the single slowest one, the spike.
        assertEquals(graph[slowest], stats.worstPercentMs(), 1e-9);
        // The average must be the mean of exactly the samples the graph holds.
        assertEquals(sum / samples, stats.averageMs(), 1e-6);
    }
}

package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.config.FsrConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The FPS probe's line every 5 s, with measure mode cycling the upscale paths. */
class MeasureModeTest {
    /**
     * Captures each probe line's frame time and the upscaler that produced it.
     */
    private static final Pattern READING = Pattern.compile("fps=\\d+ frame=([\\d.]+)ms .* upscaler=(\\w+)");

    @Test
    void eachReadingIsReportedWithTheUpscalerThatProducedIt() throws Exception {
        Minecraft mc = Host.start("measure");
        mc.joinWorld();
        FsrConfig.get().dynamicScale = false;
        mc.gameRenderer.worldFrameMs = 20.0;
        System.setProperty("upshift.measure", "true");

        String log = Host.output(() -> {
            // 11 s spans at least two 5 s probe lines, so an OFF reading can have one before it.
            long until = System.nanoTime() + 11_000_000_000L;
            while (System.nanoTime() < until) mc.runFrame();
        });

        List<Double> frameMs = new ArrayList<>();
        List<String> upscalers = new ArrayList<>();
        for (Matcher m = READING.matcher(log); m.find(); ) {
            frameMs.add(Double.parseDouble(m.group(1)));
            upscalers.add(m.group(2));
        }
        // The native phase draws the full window, so it is slower than the 67% window before it.
        int off = upscalers.indexOf("OFF");
        // off > 0 guarantees an earlier reading to compare with.
        assertTrue(off > 0, log);
        assertTrue(frameMs.get(off) > frameMs.get(off - 1), log);
    }
}

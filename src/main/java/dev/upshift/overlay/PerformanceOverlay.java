/*
 * Draws a top-left panel of performance rows, but only when the configured overlay mode is not OFF
 * and a level is loaded. Every render call passes through rebuild, which reuses the cached row
 * array and column widths unless the mode changed or 100 ms have passed. render then sizes and
 * draws the panel from that cache. The cache lives in static fields, so all callers share one
 * panel state. FULL mode adds a profile row and, under the rows, a bar graph of recent frame times
 * taken from PerfStats.
 */
package dev.upshift.overlay;

import dev.upshift.config.FsrConfig;
import dev.upshift.perf.CpuTuner;
import dev.upshift.render.UpscaleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The top-left HUD: frame time, lows, work time, hardware gauges,
 * the live upscale path, and (FULL only) a frame-time graph.
 *
 * <p>The rows are rebuilt at most every {@value #REBUILD_NS} ns, not every frame.
 */
public final class PerformanceOverlay {
    /**
     * Colors are packed ARGB, so the panel's 0xB0 alpha leaves the world partly visible behind it.
     */
    private static final int PANEL = 0xB0101010;
    private static final int TITLE = 0xFF7FD1FF;
    private static final int LABEL = 0xFF9A9A9A;
    private static final int VALUE = 0xFFFFFFFF;
    private static final int GOOD = 0xFF6BE06B;
    private static final int WARN = 0xFFE0C15A;
    private static final int BAD = 0xFFE05A5A;

    private static final int LINE_HEIGHT = 10;
    private static final int PADDING = 4;
    private static final int MARGIN = 4;
    private static final int GRAPH_WIDTH = 120;
    private static final int GRAPH_HEIGHT = 28;

    /**
     * 100,000,000 ns is 100 ms, so the text refreshes about ten times a second while drawing still
     * happens every frame.
     */
    private static final long REBUILD_NS = 100_000_000L;

    /**
     * Starting empty makes the length check in rebuild fail, so the first call always builds rows.
     */
    private static Entry[] cachedEntries = new Entry[0];
    private static int cachedLabelWidth;
    private static int cachedValueWidth;
    private static long builtAtNs;
    /**
     * Starts null, so the first rebuild never matches a mode and always builds.
     */
    private static OverlayMode builtFor;

    public static void render(GuiGraphicsExtractor graphics) {
        OverlayMode mode = FsrConfig.get().overlay;
        if (mode == OverlayMode.OFF) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        HardwareMonitor hardware = HardwareMonitor.get();
        PerfStats stats = PerfStats.get();
        Font font = minecraft.font;

        rebuild(minecraft, hardware, stats, mode);
        Entry[] entries = cachedEntries;

        int labelWidth = cachedLabelWidth;
        int valueWidth = cachedValueWidth;
        // Values start 8 px after the widest label; for example, labels of 40 px and values of 70
        // px give 118, which FULL mode raises to 120 so the graph fits.
        int contentWidth = Math.max(labelWidth + 8 + valueWidth,
                mode == OverlayMode.FULL ? GRAPH_WIDTH : 0);
        int graphRows = mode == OverlayMode.FULL ? 1 : 0;
        // For example, 10 rows outside FULL give 8 + 100 = 108 px, while 11 rows in FULL give 8 +
        // 110 + 30 = 148 px.
        int height = PADDING * 2 + entries.length * LINE_HEIGHT
                + graphRows * (GRAPH_HEIGHT + 2);

        int width = contentWidth + PADDING * 2;
        int left = MARGIN;
        int top = MARGIN;

        graphics.fill(left, top, left + width, top + height, PANEL);

        int y = top + PADDING;
        for (Entry entry : entries) {
            graphics.text(font, entry.label, left + PADDING, y, LABEL, false);
            graphics.text(font, entry.value, left + PADDING + labelWidth + 8, y,
                    entry.color, false);
            y += LINE_HEIGHT;
        }

        if (mode == OverlayMode.FULL) {
            // After the row loop, y sits just below the last row, so the graph starts there.
            drawGraph(graphics, left + PADDING, y, stats);
        }
    }

    private static void rebuild(Minecraft minecraft, HardwareMonitor hardware,
            PerfStats stats, OverlayMode mode) {

        long now = System.nanoTime();
        // Keeps the previous rows when the mode is unchanged, the cache is under 100 ms old and
        // not empty.
        if (builtFor == mode && now - builtAtNs < REBUILD_NS && cachedEntries.length > 0) {
            return;
        }
        builtFor = mode;
        builtAtNs = now;

        List<Entry> rows = new ArrayList<>(12);

        int fps = minecraft.getFps();
        int generated = stats.generatedPerSecond();
        double wallMs = stats.averageMs();
        double lowMs = stats.worstPercentMs();

        // A positive generated count is appended, so the row reads like "72 +72"; otherwise only
        // the FPS number shows.
        rows.add(new Entry("FPS", fps + (generated > 0 ? " +" + generated : ""),
                colorForFps(fps)));
        rows.add(new Entry("frame", format(wallMs, " ms"), colorForMs(wallMs)));
        rows.add(new Entry("1% low", format(lowMs, " ms"), colorForMs(lowMs)));

        double workMs = CpuTuner.get().workMs();
        // A non-positive work time shows "-", and colorForMs turns it the grey label color.
        rows.add(new Entry("work", workMs > 0 ? format(workMs, " ms") : "-",
                colorForMs(workMs)));

        rows.add(new Entry("CPU",
                hardware.format("%.0f", hardware.cpuLoad(), "%", 0) + "  "
                        + hardware.format("%.0f", hardware.cpuTemp(), " C", 0) + "  "
                        + hardware.format("%.2f", hardware.cpuClock(), " GHz", 2) + "  "
                        + hardware.cpuThreads() + "T",
                VALUE));

        rows.add(new Entry("GPU",
                hardware.format("%.0f", hardware.gpuLoad(), "%", 0) + "  "
                        + hardware.format("%.0f", hardware.gpuTemp(), " C", 0) + "  "
                        + hardware.format("%.0f", hardware.gpuClock(), " MHz", 0),
                VALUE));

        rows.add(new Entry("VRAM",
                hardware.format("%.0f", hardware.vramUsedMb(), "", 0) + "/"
                        + hardware.format("%.0f", hardware.vramTotalMb(), " MB", 0),
                VALUE));

        rows.add(new Entry("RAM",
                hardware.format("%.1f", hardware.ramUsedGb(), "", 1) + "/"
                        + hardware.format("%.1f", hardware.ramTotalGb(), " GB", 1),
                VALUE));

        int windowWidth = minecraft.getWindow().getWidth();
        int windowHeight = minecraft.getWindow().getHeight();
        // internalSize returns width then height, giving text such as "1280x720 -> 1920x1080".
        int[] internal = UpscaleManager.get().internalSize(windowWidth, windowHeight);
        rows.add(new Entry("render", internal[0] + "x" + internal[1] + " -> "
                + windowWidth + "x" + windowHeight,
                VALUE));

        // The scale is shown as a rounded percentage, so 0.67 reads "67%".
        rows.add(new Entry("upscaler",
                UpscaleManager.get().activeUpscaler().id() + "  "
                        + Math.round(FsrConfig.get().renderScale() * 100) + "%",
                VALUE));

        if (mode == OverlayMode.FULL) {
            rows.add(new Entry("profile",
                    FsrConfig.get().profile.id() + "  fg="
                            + FsrConfig.get().frameGen.id(),
                    LABEL));
        }

        // Widths are measured in font pixels across every row, so all values line up in one
        // column.
        int labelWidth = 0;
        int valueWidth = 0;
        for (Entry entry : rows) {
            labelWidth = Math.max(labelWidth, minecraft.font.width(entry.label));
            valueWidth = Math.max(valueWidth, minecraft.font.width(entry.value));
        }

        cachedEntries = rows.toArray(Entry[]::new);
        cachedLabelWidth = labelWidth;
        cachedValueWidth = valueWidth;
    }

    private static void drawGraph(GuiGraphicsExtractor graphics, int left, int top,
            PerfStats stats) {

        // Asks for one sample per pixel column; each sample becomes a 1 px bar from the left edge.
        double[] samples = stats.recent(GRAPH_WIDTH);
        if (samples.length == 0) {
            return;
        }

        // Scale to the slowest recent frame (capped at 66 ms), but never below
        // 11 ms or twice the average, so a healthy system does not stretch its
        // axis to fill the panel.
        double ceiling = Math.max(11.0, Math.min(66.0, stats.averageMs() * 2.0));
        // For example, a 4 ms average starts the ceiling at max(11, 8) = 11; a 30 ms sample raises
        // it to 30, and a 100 ms sample counts only as 66.
        for (double sample : samples) {
            ceiling = Math.max(ceiling, Math.min(sample, 66.0));
        }

        graphics.fill(left, top, left + GRAPH_WIDTH, top + GRAPH_HEIGHT, 0x60000000);

        // The 60 FPS budget line.
        int budgetY = top + GRAPH_HEIGHT - (int) Math.round(
                16.67 / ceiling * GRAPH_HEIGHT);
        // The line is drawn only when it falls strictly inside the graph: at a ceiling of 11 it
        // would sit 42 px up a 28 px graph and is skipped, while at 33.3 it sits 14 px up.
        if (budgetY > top && budgetY < top + GRAPH_HEIGHT) {
            graphics.fill(left, budgetY, left + GRAPH_WIDTH, budgetY + 1, 0x40FFFFFF);
        }

        for (int i = 0; i < samples.length; i++) {
            // Bars scale against the ceiling and stay between 1 and 28 px, so even a tiny sample
            // shows; 8 ms against a 16 ms ceiling gives 14 px.
            int bar = (int) Math.round(Math.min(samples[i], ceiling) / ceiling * GRAPH_HEIGHT);
            bar = Math.max(1, Math.min(GRAPH_HEIGHT, bar));
            graphics.fill(left + i, top + GRAPH_HEIGHT - bar,
                    left + i + 1, top + GRAPH_HEIGHT, colorForMs(samples[i]));
        }
    }

    private static String format(double value, String unit) {
        // Non-positive values read "--"; Locale.ROOT keeps the decimal separator a period in every
        // locale.
        if (value <= 0) {
            return "--";
        }
        return String.format(Locale.ROOT, "%.1f", value) + unit;
    }

    /**
     * 100 FPS and above is green, 45 to 99 is yellow, and below 45 is red.
     */
    private static int colorForFps(int fps) {
        if (fps >= 100) {
            return GOOD;
        }
        return fps >= 45 ? WARN : BAD;
    }

    /**
     * Non-positive times are grey; 8.4 ms is about 119 FPS and 22.2 ms about 45 FPS, the limits
     * between green, yellow and red.
     */
    private static int colorForMs(double ms) {
        if (ms <= 0) {
            return LABEL;
        }
        if (ms <= 8.4) {
            return GOOD;
        }
        return ms <= 22.2 ? WARN : BAD;
    }

    private record Entry(String label, String value, int color) {
    }
}

/*
 * Starts one game, opens the settings and keeps the graphics of a frame drawn before any world
 * exists, then joins a world. The tests set debug_overlay to 2, 1 or 0 and read the texts and
 * fills that were drawn. rows() turns the texts into label=value#colour strings, grouped by
 * height. The game and the settings are shared by both tests, so each test sets the overlay mode
 * before it draws anything.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OverlayTest {
    /**
     * Labels use this gray, and so do values shown as dimmed, such as the work placeholder and the
     * profile row.
     */
    private static final int LABEL = 0xFF9A9A9A;
    private static final int VALUE = 0xFFFFFFFF;
    private static Minecraft mc;
    private static ConfigBuilder settings;
    private static GuiGraphicsExtractor beforeWorld;

    @BeforeAll
    static void start() throws Exception {
        mc = Host.start("overlay");
        settings = Main.openSettings();
        // Captured before joinWorld, to check that nothing is drawn without a world.
        beforeWorld = mc.runFrame().graphics();
        mc.joinWorld();
    }

    /** The HUD's rows as drawn: label, value and the value's colour. */
    private static List<String> rows(GuiGraphicsExtractor graphics) {
        // A TreeMap keyed by y keeps the rows in order from top to bottom.
        Map<Integer, List<GuiGraphicsExtractor.Text>> byLine = new TreeMap<>();
        for (GuiGraphicsExtractor.Text text : graphics.texts) {
            byLine.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
        }
        List<String> rows = new ArrayList<>();
        for (List<GuiGraphicsExtractor.Text> line : byLine.values()) {
            // Each line must start with a label in the label colour, and its second text is the
            // value; every line needs at least two texts.
            assertEquals(LABEL, line.get(0).argb());
            // Gives, for example, "upscaler=taau  67%#FFFFFFFF".
            rows.add(line.get(0).text() + "=" + line.get(1).text() + String.format("#%08X", line.get(1).argb()));
        }
        return rows;
    }

    private static List<String> labels(List<String> rows) {
        // Keeps only the part before the first '=', which is the label.
        return rows.stream().map(r -> r.substring(0, r.indexOf('='))).toList();
    }

    @Test
    void fullShowsEveryReadingThenTheProfileRowAndTheGraph() {
        // With no world, the overlay draws no text and no fills at all.
        assertTrue(beforeWorld.texts.isEmpty() && beforeWorld.fills.isEmpty(), "no world, no overlay");
        settings.apply("upshift:debug_overlay", "2");

        // Only the fifth frame's graphics are checked.
        GuiGraphicsExtractor hud = Host.frames(mc, 5).getLast().graphics();

        List<String> rows = rows(hud);
        assertEquals(List.of("FPS", "frame", "1% low", "work", "CPU", "GPU", "VRAM", "RAM", "render", "upscaler", "profile"),
                labels(rows));
        // The work reading is a single dash in the label colour.
        assertTrue(rows.contains("work=-" + String.format("#%08X", LABEL)), rows.toString());
        // Unavailable GPU readings are shown as dashes, but still in the value colour.
        assertTrue(rows.contains("GPU=--%  -- C  -- MHz" + String.format("#%08X", VALUE)), rows.toString());
        assertTrue(rows.contains("VRAM=--/-- MB" + String.format("#%08X", VALUE)), rows.toString());
        // 670x335 is 67% of the 1000x500 window, matching the upscaler row below.
        assertTrue(rows.contains("render=670x335 -> 1000x500" + String.format("#%08X", VALUE)), rows.toString());
        assertTrue(rows.contains("upscaler=taau  67%" + String.format("#%08X", VALUE)), rows.toString());
        // The profile row, full mode only, is drawn in the label colour.
        assertTrue(rows.contains("profile=balanced  fg=off" + String.format("#%08X", LABEL)), rows.toString());
        // The panel, the graph's background and one bar per recent frame.
        assertTrue(hud.fills.size() >= 2 + 120, "fills " + hud.fills.size());
    }

    @Test
    void compactDropsTheProfileRowAndTheGraphAndHiddenDrawsNothing() {
        settings.apply("upshift:debug_overlay", "1");
        GuiGraphicsExtractor compact = mc.runFrame().graphics();
        // Ten rows of two texts each: the full list without the profile row.
        assertEquals(10, compact.texts.size() / 2);
        assertTrue(labels(rows(compact)).stream().noneMatch("profile"::equals));
        // Only one fill remains, and no graph is drawn.
        assertEquals(1, compact.fills.size());

        settings.apply("upshift:debug_overlay", "0");
        GuiGraphicsExtractor hidden = mc.runFrame().graphics();
        assertTrue(hidden.texts.isEmpty() && hidden.fills.isEmpty());
    }
}

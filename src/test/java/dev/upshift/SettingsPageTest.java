/*
 * Starts with a saved config that picks DLSS and XESS_FG on a device that can run neither, opens
 * the settings once and records the lines and choices at that moment. The first test checks the
 * pages and the replaced choices. The second moves every option and checks the config, the report
 * and the saved file. Both share the settings and the config, and the second changes them, so the
 * opening state has to be captured beforehand in the setup.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.config.FrameGen;
import dev.upshift.config.FsrConfig;
import dev.upshift.config.QualityMode;
import dev.upshift.config.Upscaler;
import dev.upshift.gpu.Capabilities;
import dev.upshift.gpu.CapabilityReport;
import dev.upshift.overlay.OverlayMode;

import java.nio.file.Path;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsPageTest {
    private static ConfigBuilder settings;
    private static FsrConfig cfg;
    private static List<String> opened;
    private static Upscaler upscalerOnOpen;
    private static FrameGen frameGenOnOpen;

    @BeforeAll
    static void start() throws Exception {
        Host.start("settings", "{\"schema\": 3, \"upscaler\": \"DLSS\", \"frameGen\": \"XESS_FG\"}", Host.STAND_IN);
        cfg = FsrConfig.get();
        settings = Main.openSettings();
        // A snapshot of the lines, taken before any option is moved.
        opened = settings.lines();
        // Read right after opening, before the second test changes the config.
        upscalerOnOpen = cfg.upscaler;
        frameGenOnOpen = cfg.frameGen;
    }

    private static String shown(String id) {
        // Finds the line tagged with the option id in brackets; orElseThrow fails the test if no
        // such option is shown.
        return settings.lines().stream().filter(l -> l.contains("[" + id + "]")).findFirst().orElseThrow();
    }

    @Test
    void bothPagesAreBuiltAndASavedChoiceNoLongerOfferedIsReplaced() {
        assertTrue(opened.contains("  page: Upscaling") && opened.contains("  page: Frame Generation"), opened.toString());
        // 23 lines in all, including the headers for both pages.
        assertEquals(23, opened.size(), opened.toString());
        // Opening the page replaced the choices no longer offered: DLSS with FSR1, and XESS_FG
        // with INTERNAL.
        assertEquals(Upscaler.FSR1, upscalerOnOpen);
        assertEquals(FrameGen.INTERNAL, frameGenOnOpen);
        assertTrue(opened.contains("      Upscaler [upshift:upscaler]: FSR 1"), opened.toString());
    }

    @Test
    void movingTheOptionsChangesTheConfigAndSavesIt() throws Exception {
        // The value is an index into the offered list OFF, FSR1, NIS, TAAU, so 2 selects NIS.
        settings.apply("upshift:upscaler", "2");
        assertEquals(Upscaler.NIS, cfg.upscaler);
        // Choosing a quality preset also writes that preset's scale into customScale.
        settings.apply("upshift:quality", "0");
        assertEquals(QualityMode.ULTRA_QUALITY.scale(), cfg.customScale);
        // The custom scale is given in percent, so 55 becomes 0.55.
        settings.apply("upshift:custom_scale", "55");
        assertEquals(0.55f, cfg.customScale);
        // The quality line then shows the preset nearest to 55%, and that preset's own percentage.
        assertTrue(shown("upshift:quality").endsWith(": Balanced  59%"), "nearest preset to 55%");
        // Sharpness is given in hundredths, so 50 becomes 0.5.
        settings.apply("upshift:sharpness", "50");
        assertEquals(0.5f, cfg.sharpness);
        // full_easu true is stored as fastUpscale false; the two are opposites.
        settings.apply("upshift:full_easu", "true");
        settings.apply("upshift:auto_fallback", "false");
        settings.apply("upshift:menu_boost", "false");
        settings.apply("upshift:dynamic_scale", "false");
        settings.apply("upshift:target_fps", "90");
        settings.apply("upshift:debug_overlay", "1");
        // Index 1 in the offered list OFF, INTERNAL selects INTERNAL.
        settings.apply("upshift:frame_gen", "1");
        settings.apply("upshift:fg_force", "true");
        // Taken before the backends change, so the later assertNotSame can see that the report was
        // replaced.
        CapabilityReport before = Capabilities.report();
        settings.apply("upshift:experimental_backends", "false");

        assertEquals(false, cfg.fastUpscale);
        assertEquals(false, cfg.autoFallback);
        assertEquals(false, cfg.menuBoost);
        assertEquals(false, cfg.dynamicScale);
        assertEquals(90, cfg.targetFps);
        assertEquals(OverlayMode.COMPACT, cfg.overlay);
        assertEquals(FrameGen.INTERNAL, cfg.frameGen);
        assertEquals(true, cfg.frameGenForce);
        assertEquals(false, cfg.allowExperimentalBackends);
        assertNotSame(before, Capabilities.report());
        // Waits for the last field changed; once it is saved, the earlier values are checked in
        // the same content.
        String saved = Host.awaitFile(Path.of(System.getProperty("game.dir"), "config", "upshift.json"),
                "\"allowExperimentalBackends\": false");
        assertTrue(saved.contains("\"upscaler\": \"NIS\"") && saved.contains("\"customScale\": 0.55")
                && saved.contains("\"overlay\": \"COMPACT\"") && saved.contains("\"frameGenForce\": true"), saved);
    }
}

/*
 * Starts the game with a hand-edited config whose values are null or out of range, keeping the
 * startup log. It then checks that each field came back clamped or defaulted and that the schema
 * was raised. The second test checks that save() leaves the writing to the background flusher
 * instead of writing the file at once.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.config.FrameGen;
import dev.upshift.config.FsrConfig;
import dev.upshift.config.QualityMode;
import dev.upshift.config.Upscaler;
import dev.upshift.overlay.OverlayMode;
import dev.upshift.perf.PerfProfile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigFileTest {
    private static Path file;
    private static String log;

    @BeforeAll
    static void start() throws Exception {
        // Every field is either null or outside its range: scale 0.1, 5 fps and sharpness 9.
        String handEdited = """
                {"schema": 1, "upscaler": null, "frameGen": "DLSS_FG", "customScale": 0.1,
                 "targetFps": 5, "sharpness": 9, "profile": null, "overlay": null, "quality": null}""";
        log = Host.output(() -> Host.start("config", handEdited, Host.STAND_IN));
        file = Path.of(System.getProperty("game.dir"), "config", "upshift.json");
    }

    @Test
    void handEditedValuesComeBackSanitised() {
        FsrConfig cfg = FsrConfig.get();
        // The file says schema 1 and the loaded config says 2; no world is joined in this class.
        assertEquals(2, cfg.schema);
        assertEquals(Upscaler.FSR1, cfg.upscaler);
        // DLSS_FG is replaced by INTERNAL on this device.
        assertEquals(FrameGen.INTERNAL, cfg.frameGen);
        // The lower bounds show here: 0.1 is raised to 0.25, and 5 fps is raised to 20.
        assertEquals(0.25f, cfg.customScale);
        assertEquals(20, cfg.targetFps);
        // 9 is cut down to the upper bound of 3.0.
        assertEquals(3.0f, cfg.sharpness);
        assertEquals(PerfProfile.BALANCED, cfg.profile);
        assertEquals(OverlayMode.OFF, cfg.overlay);
        assertEquals(QualityMode.ULTRA_PERFORMANCE, cfg.quality);
        // The startup log already reports the sanitised values: 25%, fsr1 and internal.
        assertTrue(log.contains("render scale ready: 25%, upscaler fsr1, frame generation internal"), log);
    }

    @Test
    void saveIsWrittenByTheFlusherNotAtOnce() throws Exception {
        FsrConfig cfg = FsrConfig.get();
        cfg.menuBoost = false;
        cfg.save();

        // Read straight after save(), the file must still hold the old value.
        assertFalse(Files.readString(file).contains("\"menuBoost\": false"));
        // awaitFile polls for up to five seconds until the flusher has written the change.
        assertTrue(Host.awaitFile(file, "\"menuBoost\": false").contains("\"menuBoost\": false"));
    }
}

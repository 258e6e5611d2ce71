/*
 * Chooses the CPU_FIRST profile through the settings page. It checks the mod config values, the
 * four game options the profile sets, and both saved files: options.txt at once, and the mod
 * config through the flusher.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.config.FsrConfig;
import dev.upshift.perf.PerfProfile;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ParticleStatus;

import org.junit.jupiter.api.Test;

class ProfilesTest {

    @Test
    void choosingAProfileSetsTheConfigAndTheGameOptionsAndSavesBoth() throws Exception {
        Minecraft mc = Host.start("profiles");

        // The option's value is the enum ordinal written as a string.
        Main.openSettings().apply("upshift:profile", String.valueOf(PerfProfile.CPU_FIRST.ordinal()));

        FsrConfig cfg = FsrConfig.get();
        assertEquals(PerfProfile.CPU_FIRST, cfg.profile);
        // The profile sets scale 0.75 and 60 fps.
        assertEquals(0.75f, cfg.customScale);
        assertEquals(60, cfg.targetFps);
        // The profile also changes the game's own options: particles, entity distance, the
        // inactivity FPS limit and menu blur.
        assertEquals(ParticleStatus.MINIMAL, mc.options.particles().get());
        assertEquals(0.70, mc.options.entityDistanceScaling().get());
        assertEquals(InactivityFpsLimit.MINIMIZED, mc.options.inactivityFpsLimit().get());
        assertEquals(0, mc.options.menuBackgroundBlurriness().get());
        Path gameDir = Path.of(System.getProperty("game.dir"));
        // Read without waiting, so options.txt must already be written by the time apply returns.
        assertTrue(Files.readString(gameDir.resolve("options.txt")).contains("particles:MINIMAL"));
        // The mod config is written by the flusher, so this waits for the profile name to appear.
        String saved = Host.awaitFile(gameDir.resolve("config/upshift.json"), "CPU_FIRST");
        assertTrue(saved.contains("\"profile\": \"CPU_FIRST\"") && saved.contains("\"customScale\": 0.75"), saved);
    }
}

/*
 * Starts the game with a schema 2 config on an integrated device, joins a world and runs one
 * frame. It checks that this first world frame picks the profile that fits the GPU, raises the
 * schema to 3 and changes a game option.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.DeviceInfo;

import dev.upshift.config.FsrConfig;
import dev.upshift.perf.PerfProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ParticleStatus;

import org.junit.jupiter.api.Test;

class FirstRunProfileTest {

    @Test
    void aSchemaTwoConfigGetsTheProfileThatFitsTheGpuOnTheFirstWorldFrame() throws Exception {
        Minecraft mc = Host.start("first-run", "{\"schema\": 2}",
                new DeviceInfo("AMD Radeon(TM) Graphics", "AMD", "driver 1", "OpenGL"));
        mc.joinWorld();

        // Only this single frame's output is captured, so the line must be logged on the first
        // world frame.
        String log = Host.output(mc::runFrame);

        assertTrue(log.contains("first launch on AMD Radeon(TM) Graphics (AMD AMD_UNKNOWN, integrated): integrated profile applied"), log);
        assertEquals(PerfProfile.INTEGRATED, FsrConfig.get().profile);
        assertEquals(3, FsrConfig.get().schema);
        // The profile also changes the game's own particles option, not only the mod's config.
        assertEquals(ParticleStatus.DECREASED, mc.options.particles().get());
    }
}

/*
 * Starts the game directly through Main, not Host.start, in a no-sodium game directory, and
 * expects a WARN line saying Sodium is not installed.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class StartupWithoutSodiumTest {

    @Test
    void withoutSodiumTheModWarnsThatThereIsNoSettingsPage() throws Exception {
        Host.gameDir("no-sodium", null);

        String log = Host.output(() -> Main.start(false, Host.STAND_IN, 1000, 500));

        assertTrue(log.contains("WARN upshift - Sodium is not installed"), log);
    }
}

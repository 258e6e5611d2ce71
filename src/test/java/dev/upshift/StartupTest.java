/*
 * Boots the game through Host in a fresh "startup" game directory and checks what the client
 * entrypoint leaves behind: the render-scale and Sodium log lines, a 0.67 custom scale in the
 * config, an OpenGL capability report and a live thread named upshift-hardware.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.config.FsrConfig;
import dev.upshift.gpu.Backend;
import dev.upshift.gpu.Capabilities;

import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void clientEntrypointReadiesConfigCapabilitiesAndHardwareSampling() throws Exception {
        Host.gameDir("startup", null);
        // Probed before the device exists; the entrypoint must drop this report.
        assertEquals(Backend.NONE, Capabilities.report().backend());

        String log = Host.output(() -> Host.start("startup"));

        assertTrue(log.contains("render scale ready: 67%, upscaler taau, frame generation off"), log);
        assertTrue(log.contains("Sodium detected"), log);
        assertEquals(0.67f, FsrConfig.get().customScale);
        // Before start the report said NONE, so OPENGL here shows the capabilities were probed
        // again once the device existed.
        assertEquals(Backend.OPENGL, Capabilities.report().backend());
        // The sampling thread is found only by its name, so renaming that thread breaks this
        // check.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("upshift-hardware")));
    }
}

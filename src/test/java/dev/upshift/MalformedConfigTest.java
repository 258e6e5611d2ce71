/*
 * Feeds the game a config that cannot be parsed. It checks that the game falls back to defaults
 * with a single flusher thread, and that a full game run in a child process leaves the file
 * exactly as it was.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MalformedConfigTest {
    /**
     * The stray commas at the end make the text unparseable, even though the fields before them
     * are valid.
     */
    private static final String MALFORMED =
            "{\"schema\": 3, \"upscaler\": \"FSR1\", \"customScale\": 0.5, \"sharpness\": 0.3 ,,,";

    @Test
    void onlyTheConfigInUseRunsTheFlusherAfterAnUnreadableFile() throws Exception {
        String log = Host.output(() -> Host.start("malformed", MALFORMED, Host.STAND_IN));

        assertTrue(log.contains("using defaults"), log);
        // The count is taken over every live thread in this JVM, by the name "upshift-config".
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("upshift-config")).count());
    }

    @Test
    void anUnreadableFileIsNotReplacedByDefaultsWhenTheGameExits() throws Exception {
        Path dir = Host.gameDir("malformed-exit", MALFORMED);
        // Runs the game in a child JVM on the same classpath; the frame arguments let it exit by
        // itself, and its output is discarded.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dgame.dir=" + dir,
                "net.minecraft.client.main.Main", "--frames", "1", "--screen-frames", "0")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

        // Exit code 0: the game shut down normally rather than failing.
        assertEquals(0, game.waitFor());
        // The file must match the malformed text exactly; no defaults may have been written over
        // it.
        assertEquals(MALFORMED, Files.readString(dir.resolve("config/upshift.json")));
    }
}

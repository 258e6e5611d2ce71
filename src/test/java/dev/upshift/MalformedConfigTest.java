package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MalformedConfigTest {
    @Test
    void onlyTheConfigInUseRunsTheFlusherAfterAnUnreadableFile() throws Exception {
        String malformed = "{\"schema\": 3, \"upscaler\": \"FSR1\", \"customScale\": 0.5, \"sharpness\": 0.3 ,,,";
        String log = Host.output(() -> Host.start("malformed", malformed, Host.STAND_IN));

        assertTrue(log.contains("using defaults"), log);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("upshift-config")).count());
    }
}

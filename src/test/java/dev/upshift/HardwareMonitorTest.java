/*
 * Compares the hardware monitor's CPU load, CPU clock and RAM figures with values read from /proc.
 * When /proc/cpuinfo has no "cpu MHz" line, it checks the missing-reading form instead.
 */
package dev.upshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.upshift.overlay.HardwareMonitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class HardwareMonitorTest {

    @Test
    void hardwareMonitorReadsCpuLoadClockAndRamFromProc() throws Exception {
        Host.start("hardware");
        HardwareMonitor monitor = HardwareMonitor.get();
        // A NaN load means no reading yet, so this waits up to 40 × 100 ms = 4 s for the first
        // one.
        for (int i = 0; i < 40 && Float.isNaN(monitor.cpuLoad()); i++) Thread.sleep(100);

        assertTrue(monitor.cpuLoad() >= 0 && monitor.cpuLoad() <= 100, "cpu load " + monitor.cpuLoad());
        // The first line of /proc/meminfo is the total in kB; keeping only its digits and dividing
        // by 1024 × 1024 gives GB.
        float totalGb = Float.parseFloat(Files.readAllLines(Path.of("/proc/meminfo")).getFirst()
                .replaceAll("\\D+", "")) / (1024f * 1024f);
        assertEquals(totalGb, monitor.ramTotalGb(), 0.01f);
        assertTrue(monitor.ramUsedGb() > 0 && monitor.ramUsedGb() < totalGb);
        Optional<String> mhz = Files.readAllLines(Path.of("/proc/cpuinfo")).stream()
                .filter(l -> l.startsWith("cpu MHz")).findFirst();
        if (mhz.isPresent()) {
            // MHz / 1000 gives GHz; the 0.5 tolerance allows for the clock changing between the
            // two reads.
            assertEquals(Float.parseFloat(mhz.get().split(":")[1].trim()) / 1000f, monitor.cpuClock(), 0.5f);
        } else {
            // Without a reading the clock is NaN, and format prints dashes in place of the number.
            assertTrue(Float.isNaN(monitor.cpuClock()));
            assertEquals("-- GHz", monitor.format("%.2f", monitor.cpuClock(), " GHz", 2));
        }
    }
}

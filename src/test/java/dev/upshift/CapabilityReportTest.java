/*
 * Checks how the capability report is built from the device the game reports. reportFor swaps in a
 * new device, clears the stored report and probes again. The tests then read the detected vendor
 * and family, and each upscaler or frame generator row's state and detail text. READY rows run.
 * BLOCKED rows are held back by something outside the GPU, such as the native core or the backend.
 * UNSUPPORTED rows lack the hardware or platform. One game is shared by every test, so each test
 * sets its device through reportFor before reading anything.
 */
package dev.upshift;

import static dev.upshift.gpu.CapabilityReport.State.BLOCKED;
import static dev.upshift.gpu.CapabilityReport.State.READY;
import static dev.upshift.gpu.CapabilityReport.State.UNSUPPORTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.upshift.config.FrameGen;
import dev.upshift.config.Upscaler;
import dev.upshift.gpu.Capabilities;
import dev.upshift.gpu.CapabilityReport;
import dev.upshift.gpu.GpuProfile;
import dev.upshift.gpu.GpuProfile.Family;
import dev.upshift.gpu.GpuProfile.Vendor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CapabilityReportTest {
    /**
     * Shared by all tests; only the report-button test uses it, to join a world.
     */
    private static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        // The "capabilities" name gives this class its own emptied game directory.
        mc = Host.start("capabilities");
    }

    /** The device the game started reports these names; the report is probed anew. */
    private static CapabilityReport reportFor(String name, String vendor, String backend) {
        // The driver is always "driver 1", which the report-button test expects to see in the chat
        // line.
        RenderSystem.initDevice(new DeviceInfo(name, vendor, "driver 1", backend));
        // Must follow initDevice: clearing the stored report makes the next report() probe the new
        // device instead of returning one built for the previous device.
        Capabilities.invalidate();
        return Capabilities.report();
    }

    @Test
    void standInGpuOnOpenGlRunsTheBuiltInUpscalersOnly() {
        // Neither the name nor the vendor is recognised, so the detail text further down names the
        // vendor and family as OTHER OTHER.
        CapabilityReport report = reportFor("stand-in GPU", "stand-in", "OpenGL");

        // These four need neither the native core nor vendor hardware, so here the offered and
        // runnable lists are the same, in this order.
        List<Upscaler> builtIn = List.of(Upscaler.OFF, Upscaler.FSR1, Upscaler.NIS, Upscaler.TAAU);
        assertEquals(builtIn, report.offeredUpscalers());
        assertEquals(builtIn, report.runnableUpscalers());
        // UNSUPPORTED here points at missing hardware (compute shaders), not at the native core.
        assertEquals(UNSUPPORTED, report.row(Upscaler.FSR2).state());
        assertEquals("FidelityFX FSR 2 needs a GPU with compute shaders", report.row(Upscaler.FSR2).detail());
        assertEquals("DLSS is NVIDIA NGX only; this GPU is OTHER OTHER", report.row(Upscaler.DLSS).detail());
        // Only OFF and INTERNAL are offered, so every vendor frame generator is left out of the
        // list.
        assertEquals(List.of(FrameGen.OFF, FrameGen.INTERNAL), report.offeredFrameGenerators());
    }

    @Test
    void radeonOnVulkanIsBlockedOnlyByTheMissingNativeCore() {
        // The long vendor string must still map to Vendor.AMD, as the next assertion checks.
        CapabilityReport report = reportFor("AMD Radeon RX 7900 XTX", "ATI Technologies Inc.", "Vulkan");

        assertEquals(Vendor.AMD, report.gpu().vendor());
        assertEquals(Family.RDNA3, report.gpu().family());
        // BLOCKED here means the hardware and the Vulkan backend would allow it, and only the
        // unbuilt native core stops it.
        assertEquals(BLOCKED, report.row(Upscaler.FSR2).state());
        assertEquals("FidelityFX FSR 2 needs the native core; build it with scripts/build-native.sh",
                report.row(Upscaler.FSR2).detail());
        // Only the prefix is fixed, so the rest of the detail text may change without breaking the
        // test.
        assertTrue(report.row(Upscaler.FSR4).detail().startsWith("FidelityFX FSR 4 (RDNA 3, reduced model)"));
        assertEquals(BLOCKED, report.row(Upscaler.XESS).state());
        assertEquals(BLOCKED, report.row(FrameGen.FSR_FG).state());
        // On the same card the XESS upscaler is BLOCKED but XESS_FG is UNSUPPORTED, so the two
        // rows are judged separately.
        assertEquals(UNSUPPORTED, report.row(FrameGen.XESS_FG).state());
        // No BLOCKED row counts as runnable, so the runnable list stays at the four built-in
        // upscalers.
        assertEquals(List.of(Upscaler.OFF, Upscaler.FSR1, Upscaler.NIS, Upscaler.TAAU), report.runnableUpscalers());
    }

    @Test
    void intelCorporationArcIsIntelWithXmx() {
        // The vendor string is the long form and the backend is OpenGL, which sets up the
        // backend-based block checked below.
        CapabilityReport report = reportFor("Intel(R) Arc(TM) A770 Graphics", "Intel Corporation", "OpenGL");

        assertEquals(Vendor.INTEL, report.gpu().vendor());
        assertEquals(Family.XE_HPG, report.gpu().family());
        // A discrete card: integrated must be false for this model.
        assertEquals(false, report.gpu().integrated());
        assertEquals(BLOCKED, report.row(Upscaler.XESS).state());
        // BLOCKED can also come from the backend: the hardware path exists, but it is held back
        // while the game runs on OpenGL.
        assertTrue(report.row(Upscaler.XESS).detail().startsWith("XeSS on XMX needs the Vulkan backend; the game is on OpenGL"));
        assertEquals(BLOCKED, report.row(FrameGen.XESS_FG).state());
        // DLSS stays UNSUPPORTED on a non-Vendor.NVIDIA card, even though XESS is only BLOCKED.
        assertEquals(UNSUPPORTED, report.row(Upscaler.DLSS).state());
    }

    @Test
    void rtxOffWindowsHasNoNgxForDlss() {
        // The card has the hardware for DLSS and the backend is Vulkan, so the only failing check
        // left is the host operating system.
        CapabilityReport report = reportFor("NVIDIA GeForce RTX 4090", "NVIDIA Corporation", "Vulkan");

        assertEquals(Family.ADA, report.gpu().family());
        assertEquals(UNSUPPORTED, report.row(Upscaler.DLSS).state());
        assertEquals("DLSS needs NVIDIA's NGX platform, which is used on Windows only; the game is not on Windows",
                report.row(Upscaler.DLSS).detail());
        assertEquals(UNSUPPORTED, report.row(FrameGen.DLSS_FG).state());
        assertTrue(report.row(FrameGen.DLSS_FG).detail().startsWith("DLSS frame generation needs NVIDIA's NGX platform"));
        // INTERNAL frame generation needs none of the vendor checks, so it stays READY on the same
        // card.
        assertEquals(READY, report.row(FrameGen.INTERNAL).state());
        // Cards that lack the hardware keep the hardware reason.
        assertTrue(reportFor("NVIDIA GeForce RTX 3080", "NVIDIA Corporation", "Vulkan")
                .row(FrameGen.DLSS_FG).detail().startsWith("DLSS frame generation needs Ada or newer"));
        // A Family.PASCAL card gets the tensor-core reason for the DLSS upscaler row too, not the
        // operating-system reason.
        assertTrue(reportFor("NVIDIA GeForce GTX 1080", "NVIDIA Corporation", "Vulkan")
                .row(Upscaler.DLSS).detail().startsWith("DLSS needs tensor cores"));
    }

    @Test
    void gpuFamiliesByVendorAndModel() {
        // Each row holds the device name, the vendor string, the expected Family and the expected
        // integrated flag; vendor strings come in both short and long forms.
        Object[][] cases = {
                {"NVIDIA GeForce RTX 5090", "NVIDIA", Family.BLACKWELL, false},
                {"NVIDIA GeForce RTX 3080", "NVIDIA", Family.AMPERE, false},
                {"NVIDIA GeForce RTX 2060", "NVIDIA", Family.TURING, false},
                {"NVIDIA GeForce GTX 1660 SUPER", "NVIDIA", Family.TURING, false},
                {"NVIDIA GeForce GTX 1080", "NVIDIA", Family.PASCAL, false},
                {"NVIDIA GeForce GTX 970", "NVIDIA", Family.MAXWELL, false},
                {"NVIDIA GeForce GTX 680", "NVIDIA", Family.KEPLER, false},
                {"AMD Radeon RX 9070 XT", "AMD", Family.RDNA4, false},
                {"AMD Radeon RX 6800", "AMD", Family.RDNA2, false},
                {"AMD Radeon RX 5700", "AMD", Family.RDNA1, false},
                {"Radeon RX 580", "AMD", Family.GCN, false},
                {"Mobility HD 5870", "ATI Technologies Inc.", Family.AMD_UNKNOWN, false},
                {"AMD Radeon(TM) Graphics", "AMD", Family.AMD_UNKNOWN, true},
                {"Intel Arc B580 Graphics", "Intel", Family.XE2, false},
                {"Intel(R) Arc(TM) 140V GPU", "Intel", Family.XE2, true},
                {"Intel(R) Iris(R) Xe Graphics", "Intel Corporation", Family.XE_LP, true},
                {"Apple M2", "Apple", Family.APPLE_SILICON, true},
                {"llvmpipe (LLVM 15.0.6, 256 bits)", "Mesa", Family.OTHER, false},
        };
        for (Object[] c : cases) {
            // detect is called directly, without changing the game's device; the two boolean
            // arguments are true, false for every row.
            GpuProfile gpu = GpuProfile.detect((String) c[0], (String) c[1], true, false);
            // The device name is the failure message, so a failing row can be identified.
            assertEquals(c[2], gpu.family(), (String) c[0]);
            assertEquals(c[3], gpu.integrated(), (String) c[0]);
        }
    }

    @Test
    void reportButtonWritesEveryLineToTheLogAndColouredToChat() throws Exception {
        // Sets the device the report will describe; the GPU line and the driver line checked below
        // come from it.
        reportFor("AMD Radeon RX 7900 XTX", "ATI Technologies Inc.", "Vulkan");
        mc.joinWorld();

        // Log lines and chat lines both go to standard output or standard error, so one capture
        // holds both.
        String output = Host.output(() -> Main.openSettings().press("upshift:report"));

        // Log lines carry the "INFO upshift - " prefix, while chat lines carry their colour in
        // brackets.
        assertTrue(output.contains("INFO upshift - --- FSR + DLSS capability report ---"), output);
        assertTrue(output.contains("INFO upshift - GPU: AMD Radeon RX 7900 XTX (AMD RDNA3)"), output);
        assertTrue(output.contains("[chat AQUA] FSR + DLSS: capability report"), output);
        // The chat colour follows the row state: READY green, BLOCKED yellow, UNSUPPORTED red,
        // with the header aqua and the device line gray.
        assertTrue(output.contains("[chat GREEN] upscale/fsr1: READY"), output);
        assertTrue(output.contains("[chat YELLOW] upscale/fsr2: BLOCKED"), output);
        assertTrue(output.contains("[chat RED] upscale/dlss: UNSUPPORTED"), output);
        assertTrue(output.contains("[chat GRAY] backend: Vulkan, driver: driver 1"), output);
    }
}

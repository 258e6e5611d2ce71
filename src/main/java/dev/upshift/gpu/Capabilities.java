/*
 * Probes the graphics device, OS, native library presence and one config flag, and turns them into
 * an immutable CapabilityReport with one row per upscaler and frame generator. report caches the
 * result in a volatile static until invalidate clears it, so later changes to the backend,
 * libraries or config show up only after invalidate. probe fills rows in a fixed order: the simple
 * upscalers are always READY, while vendor paths go through upscalerRow or frameGenRow. Those test
 * hardware first, then Vulkan, the native core and the vendor runtime, and report only the first
 * failure.
 */
package dev.upshift.gpu;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.upshift.config.FrameGen;
import dev.upshift.config.FsrConfig;
import dev.upshift.config.Upscaler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Builds and caches the capability report. */
public final class Capabilities {

    /**
     * Volatile so a report assigned on one thread is seen by others; there is no lock, so threads
     * racing on an empty cache may each probe, and whichever assignment lands last stays.
     */
    private static volatile CapabilityReport cached;

    /** Why an NVIDIA GPU with the hardware for a DLSS row still cannot run it. */
    private static final String NO_NGX = " needs NVIDIA's NGX platform, which is used on Windows only; the game is not on Windows";

    private Capabilities() {}

    public static CapabilityReport report() {
        // Read once into a local so the null test and the return use the same reference even if
        // invalidate clears the field in between.
        CapabilityReport local = cached;
        if (local == null) {
            local = probe();
            cached = local;
        }
        return local;
    }

    /** Drops the cached report so the next call probes again. */
    public static void invalidate() {
        cached = null;
    }

    private static CapabilityReport probe() {
        Backend backend = Backend.current();
        GpuDevice device = RenderSystem.tryGetDevice();
        // A missing device or a failing info query leaves info null, which makes all three strings
        // below "unknown".
        DeviceInfo info = device == null ? null : safeInfo(device);
        // safe also turns a null or blank string into the fallback, so GpuProfile.detect never
        // receives an empty device name from here.
        String deviceName = info == null ? "unknown" : safe(info::name, "unknown");
        String vendor = info == null ? "unknown" : safe(info::vendorName, "unknown");
        String driver = info == null ? "unknown" : safe(info::driverInfo, "unknown");

        boolean windows = NativeLibraries.isWindows();
        boolean linux = NativeLibraries.isLinux();
        GpuProfile gpu = GpuProfile.detect(deviceName, vendor, linux, windows);

        boolean vulkan = backend == Backend.VULKAN;
        boolean core = NativeLibraries.corePresent();
        // Read at probe time only; toggling this setting changes the FSR 4 row only after the
        // cache is invalidated.
        boolean experimental = FsrConfig.get().allowExperimentalBackends;

        List<CapabilityReport.Row<Upscaler>> upscalers = new ArrayList<>();
        // The first four rows never depend on backend, native core or runtime, so they are READY
        // on every machine.
        upscalers.add(new CapabilityReport.Row<>(Upscaler.OFF, CapabilityReport.State.READY,
                "no scaling; the game renders at window resolution"));
        upscalers.add(new CapabilityReport.Row<>(Upscaler.FSR1, CapabilityReport.State.READY,
                "EASU + RCAS on " + backend.label() + ", any shader-capable GPU"));
        upscalers.add(new CapabilityReport.Row<>(Upscaler.NIS, CapabilityReport.State.READY,
                "NVIDIA Image Scaling (MIT filter bank) on " + backend.label()));
        upscalers.add(new CapabilityReport.Row<>(Upscaler.TAAU, CapabilityReport.State.READY,
                "temporal accumulation + bilinear sharpened resize on " + backend.label()));

        upscalers.add(upscalerRow(Upscaler.FSR2, gpu, backend, core,
                NativeLibraries.fidelityFxPresent(), vulkan, "FidelityFX FSR 2"));
        upscalers.add(upscalerRow(Upscaler.FSR31, gpu, backend, core,
                NativeLibraries.fidelityFxPresent(), vulkan, "FidelityFX FSR 3.1"));
        // Three outcomes for FSR 4: RDNA 4 gets the full path, RDNA 3 gets it only with
        // allowExperimentalBackends set, and everything else is UNSUPPORTED. Example: an RX 7800
        // with the flag off fails both tests and reads "this GPU is RDNA3".
        if (gpu.supportsFsr4()) {
            upscalers.add(upscalerRow(Upscaler.FSR4, gpu, backend, core,
                    NativeLibraries.fidelityFxPresent(), vulkan, "FidelityFX FSR 4"));
        } else if (experimental && gpu.supportsFsr4Experimental()) {
            upscalers.add(upscalerRow(Upscaler.FSR4, gpu, backend, core,
                    NativeLibraries.fidelityFxPresent(), vulkan, "FidelityFX FSR 4 (RDNA 3, reduced model)"));
        } else {
            upscalers.add(new CapabilityReport.Row<>(Upscaler.FSR4, CapabilityReport.State.UNSUPPORTED,
                    "FSR 4 needs RDNA 4 machine-learning hardware; this GPU is " + gpu.family()));
        }

        // The XMX row is chosen over DP4a when both apply. Example: a GTX 1060 is Pascal with
        // dp4a, so it gets the DP4a label; a GTX 680 is Kepler without dp4a and lands in
        // UNSUPPORTED.
        if (gpu.supportsXessXmx()) {
            upscalers.add(upscalerRow(Upscaler.XESS, gpu, backend, core,
                    NativeLibraries.xessPresent(), vulkan, "XeSS on XMX"));
        } else if (gpu.supportsXessDp4a()) {
            upscalers.add(upscalerRow(Upscaler.XESS, gpu, backend, core,
                    NativeLibraries.xessPresent(), vulkan, "XeSS on the DP4a shader path"));
        } else {
            upscalers.add(new CapabilityReport.Row<>(Upscaler.XESS, CapabilityReport.State.UNSUPPORTED,
                    "XeSS needs DP4a or XMX instructions; this GPU has neither"));
        }

        // supportsDlssSr also requires ngxPlatform, which detect sets only on Windows. Example: an
        // RTX 3070 on Linux has tensor cores but no NGX, so the first branch of why applies; a GTX
        // 1660 has no tensor cores and gets the Turing message.
        if (gpu.supportsDlssSr()) {
            upscalers.add(upscalerRow(Upscaler.DLSS, gpu, backend, core,
                    NativeLibraries.ngxPresent(), vulkan, "NGX DLSS"));
        } else {
            // Non-NVIDIA GPUs, NVIDIA parts without tensor cores, and tensor-core cards off
            // Windows (no NGX platform) each get their own explanation.
            String why = gpu.vendor() == GpuProfile.Vendor.NVIDIA && gpu.tensorCores() ? "DLSS" + NO_NGX
                    : gpu.vendor() == GpuProfile.Vendor.NVIDIA
                    ? "DLSS needs tensor cores, which arrive with Turing (RTX 20 series); this GPU is " + gpu.family()
                    : "DLSS is NVIDIA NGX only; this GPU is " + gpu.vendor() + " " + gpu.family();
            upscalers.add(new CapabilityReport.Row<>(Upscaler.DLSS, CapabilityReport.State.UNSUPPORTED, why));
        }

        List<CapabilityReport.Row<FrameGen>> frameGens = new ArrayList<>();
        frameGens.add(new CapabilityReport.Row<>(FrameGen.OFF, CapabilityReport.State.READY,
                "one rendered frame per presented frame"));
        frameGens.add(new CapabilityReport.Row<>(FrameGen.INTERNAL, CapabilityReport.State.READY,
                "built-in reprojection: a predicted frame after every rendered frame, any GPU"));
        // FSR frame generation is available on any FSR 2 capable GPU.
        frameGens.add(frameGenRow(FrameGen.FSR_FG, gpu.supportsFsr2Family(), gpu, backend,
                core, NativeLibraries.fidelityFxPresent(), vulkan, "FidelityFX FrameInterpolation"));
        // Hardware is pre-checked here, so true is passed and frameGenRow only checks backend,
        // core and runtime.
        if (gpu.supportsDlssFg()) {
            frameGens.add(frameGenRow(FrameGen.DLSS_FG, true, gpu, backend,
                    core, NativeLibraries.ngxPresent(), vulkan, "NGX DLSS-G"));
        } else {
            // Separates NVIDIA Ada or Blackwell cards that failed only on NGX from older hardware.
            // Example: an RTX 4060 on Linux gets the NGX explanation, while an RTX 3080 gets
            // "needs Ada or newer", naming NVIDIA AMPERE.
            boolean adaOrNewer = gpu.vendor() == GpuProfile.Vendor.NVIDIA
                    && (gpu.family() == GpuProfile.Family.ADA || gpu.family() == GpuProfile.Family.BLACKWELL);
            frameGens.add(new CapabilityReport.Row<>(FrameGen.DLSS_FG, CapabilityReport.State.UNSUPPORTED,
                    adaOrNewer ? "DLSS frame generation" + NO_NGX
                    : "DLSS frame generation needs Ada or newer (RTX 40 series); this GPU is "
                            + gpu.vendor() + " " + gpu.family()));
        }
        // XeSS frame generation has no DP4a fallback, so an Intel Xe-LP or a Pascal card lands in
        // UNSUPPORTED even though it gets an XeSS upscaling row.
        if (gpu.supportsXessXmx()) {
            frameGens.add(frameGenRow(FrameGen.XESS_FG, true, gpu, backend,
                    core, NativeLibraries.xessPresent(), vulkan, "XeSS-FG"));
        } else {
            frameGens.add(new CapabilityReport.Row<>(FrameGen.XESS_FG, CapabilityReport.State.UNSUPPORTED,
                    "XeSS frame generation needs Intel XMX hardware; this GPU is "
                            + gpu.vendor() + " " + gpu.family()));
        }

        // List.copyOf makes both row lists unmodifiable; their order is the insertion order above,
        // which summaryLines logs as is.
        return new CapabilityReport(gpu, backend, deviceName, vendor, driver,
                List.copyOf(upscalers), List.copyOf(frameGens));
    }

    /**
     * Row for an upscaler: hardware capability is checked first, then the
     * backend, the native core and the vendor runtime.
     */
    private static CapabilityReport.Row<Upscaler> upscalerRow(Upscaler upscaler, GpuProfile gpu,
            Backend backend, boolean core, boolean vendorLib, boolean vulkan, String name) {
        // XeSS and DLSS skip the FSR 2 hardware gate; their callers already checked hardware.
        if (!gpu.supportsFsr2Family()
                && upscaler != Upscaler.XESS && upscaler != Upscaler.DLSS) {
            // Only FSR 2 and FSR 3.1 can reach this return: the FSR 4 calls happen only for AMD
            // parts, and supportsFsr2Family is true for every AMD GPU. A Kepler card, lacking
            // dp4a, is refused here.
            return new CapabilityReport.Row<>(upscaler, CapabilityReport.State.UNSUPPORTED,
                    name + " needs a GPU with compute shaders");
        }
        return wire(upscaler, backend, core, vendorLib, vulkan, name);
    }

    /** Frame generator variant of {@link #upscalerRow}: hardware first, then backend, core, runtime. */
    private static CapabilityReport.Row<FrameGen> frameGenRow(FrameGen frameGen, boolean hardware,
            GpuProfile gpu, Backend backend, boolean core, boolean vendorLib, boolean vulkan,
            String name) {
        // DLSS-G and XeSS-FG pass true, so this branch only fires for FSR frame interpolation on a
        // GPU outside the FSR 2 family.
        if (!hardware) {
            return new CapabilityReport.Row<>(frameGen, CapabilityReport.State.UNSUPPORTED,
                    name + " is not supported by " + gpu.vendor() + " " + gpu.family());
        }
        // Checks stop at the first miss, so a machine on OpenGL without the native core reports
        // only the Vulkan reason.
        if (!vulkan) {
            return new CapabilityReport.Row<>(frameGen, CapabilityReport.State.BLOCKED,
                    name + " needs the Vulkan backend; the game is on " + backend.label());
        }
        if (!core) {
            return new CapabilityReport.Row<>(frameGen, CapabilityReport.State.BLOCKED,
                    name + " needs the native core; build it with scripts/build-native.sh");
        }
        if (!vendorLib) {
            return new CapabilityReport.Row<>(frameGen, CapabilityReport.State.BLOCKED,
                    name + " runtime is not installed");
        }
        return new CapabilityReport.Row<>(frameGen, CapabilityReport.State.READY,
                name + " via Vulkan");
    }

    private static CapabilityReport.Row<Upscaler> wire(Upscaler upscaler, Backend backend,
            boolean core, boolean vendorLib, boolean vulkan, String name) {
        // Same order as frameGenRow; the returned state is BLOCKED, meaning the hardware is fine
        // and only this setup stands in the way.
        if (!vulkan) {
            // Unlike frameGenRow, this message adds a hint to switch the renderer, so the two
            // texts differ for the same cause.
            return new CapabilityReport.Row<>(upscaler, CapabilityReport.State.BLOCKED,
                    name + " needs the Vulkan backend; the game is on " + backend.label()
                            + ". Switch the renderer in video settings to unlock it.");
        }
        if (!core) {
            return new CapabilityReport.Row<>(upscaler, CapabilityReport.State.BLOCKED,
                    name + " needs the native core; build it with scripts/build-native.sh");
        }
        if (!vendorLib) {
            return new CapabilityReport.Row<>(upscaler, CapabilityReport.State.BLOCKED,
                    name + " runtime is not installed on this machine");
        }
        return new CapabilityReport.Row<>(upscaler, CapabilityReport.State.READY,
                name + " via Vulkan");
    }

    /**
     * Catches every Throwable, not just exceptions, so a device whose info query fails still
     * yields a report with "unknown" strings.
     */
    private static DeviceInfo safeInfo(GpuDevice device) {
        try {
            return device.getDeviceInfo();
        } catch (Throwable t) {
            return null;
        }
    }

    private static String safe(Supplier<String> supplier, String fallback) {
        try {
            String value = supplier.get();
            // Example: a vendor name of "  " is blank, so the caller gets "unknown" in place of
            // the whitespace.
            return value == null || value.isBlank() ? fallback : value;
        } catch (Throwable t) {
            return fallback;
        }
    }
}

/*
 * Samples GPU, CPU and RAM readings every 500 ms on one low-priority daemon thread and publishes
 * them through volatile fields that the HUD reads via the getters. The loop first tries to bind
 * NVML for the first GPU. Each cycle then reads /proc and hwmon for the CPU and RAM, and queries
 * NVML for the GPU, falling back to sysfs under /sys/class/drm when NVML is absent or a call
 * throws. A failed reading keeps its previous value, which is NaN until the first success.
 */
package dev.upshift.overlay;

import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import dev.upshift.Upshift;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * GPU/CPU/RAM telemetry for the HUD.
 *
 * <p>GPU stats come from NVML (the NVIDIA management library), reached through JNA, with a
 * sysfs fallback on Linux.
 *
 * <p>CPU and RAM come from `/proc` on Linux. Everything here is best-effort: a missing reading
 * stays {@code NaN} and the HUD prints `--`.
 */
public final class HardwareMonitor {
    private static final HardwareMonitor INSTANCE = new HardwareMonitor();

    /**
     * Passed as the sensor-type and clock-type arguments of the NVML queries, selecting the GPU
     * temperature and the graphics clock.
     */
    private static final int SENSOR_TEMPERATURE_GPU = 0;
    private static final int CLOCK_GRAPHICS = 0;

    /**
     * Written only by the sampler thread and read from the render thread, hence volatile.
     */
    private volatile String gpuName = "GPU";
    private volatile float gpuLoad = Float.NaN;
    private volatile float gpuTemp = Float.NaN;
    private volatile float gpuClock = Float.NaN;
    private volatile float vramUsedMb = Float.NaN;
    private volatile float vramTotalMb = Float.NaN;

    private volatile float cpuLoad = Float.NaN;
    private volatile float cpuTemp = Float.NaN;
    private volatile float cpuClock = Float.NaN;
    private volatile float ramUsedGb = Float.NaN;
    private volatile float ramTotalGb = Float.NaN;
    /**
     * Taken once at construction and never resampled.
     */
    private volatile int cpuThreads = Runtime.getRuntime().availableProcessors();

    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Previous /proc/stat counters, touched only on the sampler thread; -1 means there was no
     * earlier sample.
     */
    private long lastCpuTotal = -1;
    private long lastCpuIdle = -1;
    /**
     * nvml is reset to null whenever NVML fails, which keeps sampleGpu on the sysfs path for the
     * rest of the run.
     */
    private NativeLibrary nvml;
    private Pointer nvmlDevice;
    private Path nvidiaHwmon;

    private HardwareMonitor() {}

    public static HardwareMonitor get() {
        return INSTANCE;
    }

    public void start() {
        // compareAndSet means only the first call starts a thread; later calls return at once.
        if (!started.compareAndSet(false, true)) return;
        Thread thread = new Thread(this::loop, "upshift-hardware");
        // Daemon, so this thread never keeps the JVM alive at exit.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private void loop() {
        initNvidia();
        while (true) {
            // Each sampler catches its own errors; this catch keeps the loop alive through
            // anything that gets past them.
            try {
                sampleCpu();
                sampleMemory();
                sampleGpu();
            } catch (Throwable t) {
                Upshift.LOG.debug("hardware sample failed", t);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the thread for good, because started stays true and start will
                // not launch another.
                return;
            }
        }
    }

    private void initNvidia() {
        try {
            // JNA maps this to nvidia-ml.dll on Windows and libnvidia-ml.so on Linux.
            nvml = NativeLibrary.getInstance("nvidia-ml");
            PointerByReference handle = new PointerByReference();
            // NVML returns 0 on success; any other status drops NVML here.
            int status = nvml.getFunction("nvmlInit_v2").invokeInt(new Object[0]);
            if (status != 0) {
                nvml = null;
                return;
            }
            // Index 0 is the first GPU that NVML enumerates; its handle is written into the
            // PointerByReference.
            status = nvml.getFunction("nvmlDeviceGetHandleByIndex_v2").invokeInt(new Object[] {0, handle});
            if (status != 0) {
                nvml = null;
                return;
            }
            nvmlDevice = handle.getValue();

            // The 96-byte buffer is passed along with its length and read back as a NUL-terminated
            // string; if the call fails, the default name GPU stays.
            Memory name = new Memory(96);
            if (nvml.getFunction("nvmlDeviceGetName").invokeInt(new Object[] {nvmlDevice, name, 96}) == 0) {
                gpuName = name.getString(0);
            }
            // Reached only after NVML initialised, so the hwmon fallback is looked up only on such
            // machines.
            findNvidiaHwmon();
            Upshift.LOG.info("hardware monitor: NVML online for {}", gpuName);
        } catch (Throwable t) {
            nvml = null;
            Upshift.LOG.debug("NVML unavailable: {}", t.toString());
        }
    }

    private void findNvidiaHwmon() {
        // Remember an NVIDIA card's hwmon directory on Linux; it serves as a temperature
        // fallback in sampleCpu.
        Path drm = Path.of("/sys/class/drm");
        if (!Files.isDirectory(drm)) return;
        try (Stream<Path> cards = Files.list(drm)) {
            // Only cardN entries pass the pattern; connector entries such as card0-HDMI-A-1 do
            // not.
            List<Path> list = cards.filter(p -> p.getFileName().toString().matches("card\\d+"))
                    .toList();
            for (Path card : list) {
                Path device = card.resolve("device");
                if (!Files.exists(device.resolve("vendor"))) continue;
                try {
                    String vendor = Files.readString(device.resolve("vendor")).trim();
                    if (!"0x10de".equalsIgnoreCase(vendor)) continue; // NVIDIA only
                } catch (IOException ignored) {
                    continue;
                }
                Path hwmonRoot = device.resolve("hwmon");
                if (Files.isDirectory(hwmonRoot)) {
                    try (Stream<Path> entries = Files.list(hwmonRoot)) {
                        for (Path entry : entries.toList()) {
                            // Later matches overwrite earlier ones, so the last qualifying hwmon
                            // entry of the last NVIDIA card is kept.
                            if (Files.exists(entry.resolve("temp1_input"))) nvidiaHwmon = entry;
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void sampleGpu() {
        if (nvml == null || nvmlDevice == null) {
            sampleGpuSysfs();
            return;
        }
        try {
            // struct { unsigned int gpu; unsigned int memory; }
            Memory utilization = new Memory(8);
            if (nvml.getFunction("nvmlDeviceGetUtilizationRates")
                            .invokeInt(new Object[] {nvmlDevice, utilization})
                    == 0) {
                // Only the first field, GPU utilisation in percent, is used.
                gpuLoad = utilization.getInt(0);
            }

            Memory temperature = new Memory(4);
            if (nvml.getFunction("nvmlDeviceGetTemperature")
                            .invokeInt(new Object[] {nvmlDevice, SENSOR_TEMPERATURE_GPU, temperature})
                    == 0) {
                gpuTemp = temperature.getInt(0);
            }

            Memory clock = new Memory(4);
            if (nvml.getFunction("nvmlDeviceGetClockInfo")
                            .invokeInt(new Object[] {nvmlDevice, CLOCK_GRAPHICS, clock})
                    == 0) {
                gpuClock = clock.getInt(0);
            }

            // struct { unsigned long long total; unsigned long long free; unsigned long long used; }
            Memory memory = new Memory(24);
            if (nvml.getFunction("nvmlDeviceGetMemoryInfo").invokeInt(new Object[] {nvmlDevice, memory}) == 0) {
                long total = memory.getLong(0);
                // Offset 16 skips total and free at 8 bytes each. Dividing bytes by 1024² gives
                // MiB, so 8589934592 bytes reads as 8192.
                long used = memory.getLong(16);
                vramTotalMb = total / (1024f * 1024f);
                vramUsedMb = used / (1024f * 1024f);
            }
        } catch (Throwable ignored) {
            // From now on every sample goes straight to sysfs; this sample falls through to it
            // immediately.
            nvml = null;
            sampleGpuSysfs();
        }
    }

    private void sampleGpuSysfs() {
        // Kernel-exported GPU stats: AMD uses gpu_busy_percent (with temperature under hwmon);
        // Intel exposes the current frequency as gt_cur_freq_mhz.
        try (Stream<Path> cards = Files.list(Path.of("/sys/class/drm"))) {
            // Every card is visited and a later card overwrites the earlier readings; if
            // /sys/class/drm is missing, listing throws and all values stay untouched.
            for (Path card : cards.toList()) {
                Path device = card.resolve("device");
                Path busy = device.resolve("gpu_busy_percent");
                // GPU load and temperature are read only for cards that expose gpu_busy_percent.
                if (Files.isRegularFile(busy)) {
                    gpuLoad = Float.parseFloat(Files.readString(busy).trim());
                    Path hwmon = firstHwmon(device);
                    if (hwmon != null) readTemp(hwmon, true);
                }
                // Resolved on the card directory itself, not under device.
                Path freq = card.resolve("gt_cur_freq_mhz");
                if (Files.isRegularFile(freq)) gpuClock = Float.parseFloat(Files.readString(freq).trim());
            }
        } catch (Throwable ignored) {
        }
    }

    private void readTemp(Path hwmon, boolean gpu) {
        Path temp = hwmon.resolve("temp1_input");
        if (!Files.isRegularFile(temp)) return;
        try {
            // hwmon reports millidegrees Celsius, so 45000 becomes 45.0.
            float celsius = Float.parseFloat(Files.readString(temp).trim()) / 1000f;
            if (gpu) gpuTemp = celsius;
            else cpuTemp = celsius;
        } catch (Exception ignored) {
        }
    }

    private static Path firstHwmon(Path device) {
        Path root = device.resolve("hwmon");
        if (!Files.isDirectory(root)) return null;
        try (Stream<Path> entries = Files.list(root)) {
            // Takes the first entry with a temp1_input file; listing order decides when several
            // have one.
            return entries.filter(p -> Files.exists(p.resolve("temp1_input")))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    private void sampleCpu() {
        try {
            List<String> lines = Files.readAllLines(Path.of("/proc/stat"));
            for (String line : lines) {
                // Only the aggregate line, cpu followed by a space, is used; per-core lines such
                // as cpu0 fail this prefix.
                if (!line.startsWith("cpu ")) continue;
                String[] parts = line.trim().split("\\s+");
                // user nice system idle iowait irq softirq steal ...
                long total = 0, idle = 0;
                for (int i = 1; i < parts.length; i++) {
                    long value = Long.parseLong(parts[i]);
                    total += value;
                    // Fields 4 and 5 are idle and iowait, and both count as idle time.
                    if (i == 4 || i == 5) idle += value; // idle + iowait
                }
                // Load comes from the change since the last sample. Previous total 1000 and idle
                // 800, now 1100 and 850, give dTotal 100 and dIdle 50, which is 50% load. The
                // first sample only stores the counters.
                if (lastCpuTotal > 0) {
                    long dTotal = total - lastCpuTotal;
                    long dIdle = idle - lastCpuIdle;
                    if (dTotal > 0) cpuLoad = 100f * (dTotal - dIdle) / dTotal;
                }
                lastCpuTotal = total;
                lastCpuIdle = idle;
                break;
            }
        } catch (Exception ignored) {
        }

        try {
            List<String> info = Files.readAllLines(Path.of("/proc/cpuinfo"));
            for (String line : info) {
                if (line.startsWith("cpu MHz")) {
                    int colon = line.indexOf(':');
                    // Only the first cpu MHz line is read, converted to GHz: 3600.000 becomes 3.6.
                    if (colon > 0) cpuClock = Float.parseFloat(line.substring(colon + 1).trim()) / 1000f;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        // Read on every sample, so the HUD follows the CPU temperature.
        Path coretemp = findHwmonByName("coretemp", "k10temp", "zenpower");
        // If no CPU sensor name matches, the temperature from the NVIDIA card's hwmon found by
        // findNvidiaHwmon is stored as cpuTemp.
        if (coretemp != null) readTemp(coretemp, false);
        else if (nvidiaHwmon != null) readTemp(nvidiaHwmon, false);
    }

    private static Path findHwmonByName(String... names) {
        Path root = Path.of("/sys/class/hwmon");
        if (!Files.isDirectory(root)) return null;
        try (Stream<Path> entries = Files.list(root)) {
            for (Path entry : entries.toList()) {
                Path name = entry.resolve("name");
                if (!Files.isRegularFile(name)) continue;
                String value = Files.readString(name).trim();
                for (String wanted : names) {
                    // Directory order decides which entry is returned, not the order of the names
                    // passed in.
                    if (wanted.equalsIgnoreCase(value)) return entry;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private void sampleMemory() {
        try {
            for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
                if (line.startsWith("MemTotal:")) {
                    // kB divided by 1024² gives GiB, so 16777216 kB becomes 16.0.
                    ramTotalGb = parseKb(line) / (1024f * 1024f);
                } else if (line.startsWith("MemAvailable:")) {
                    float available = parseKb(line) / (1024f * 1024f);
                    // Used memory is set only once a total exists, from this pass or an earlier
                    // one.
                    if (!Float.isNaN(ramTotalGb)) ramUsedGb = ramTotalGb - available;
                }
            }
        } catch (Exception ignored) {
            // Without /proc/meminfo the RAM readings stay NaN.
        }
    }

    private static float parseKb(String line) {
        String[] parts = line.trim().split("\\s+");
        // The number is the second whitespace-separated token, as in MemTotal: 16384000 kB; a line
        // without it yields NaN.
        return parts.length > 1 ? Float.parseFloat(parts[1]) : Float.NaN;
    }

    public String gpuName() {
        return gpuName;
    }

    public float gpuLoad() {
        return gpuLoad;
    }

    public float gpuTemp() {
        return gpuTemp;
    }

    public float gpuClock() {
        return gpuClock;
    }

    public float vramUsedMb() {
        return vramUsedMb;
    }

    public float vramTotalMb() {
        return vramTotalMb;
    }

    public float cpuLoad() {
        return cpuLoad;
    }

    public float cpuTemp() {
        return cpuTemp;
    }

    public float cpuClock() {
        return cpuClock;
    }

    public float ramUsedGb() {
        return ramUsedGb;
    }

    public float ramTotalGb() {
        return ramTotalGb;
    }

    public int cpuThreads() {
        return cpuThreads;
    }

    public String format(String format, float value, String suffix, int decimals) {
        // NaN prints as -- plus the suffix. Otherwise the value is fixed to the given number of
        // decimals with a dot separator, so 63.46 with 1 decimal and suffix °C gives 63.5°C.
        return Float.isNaN(value) ? "--" + suffix : String.format(Locale.ROOT, "%." + decimals + "f", value) + suffix;
    }
}

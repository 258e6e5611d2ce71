package dev.upshift.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.upshift.Upshift;
import dev.upshift.overlay.OverlayMode;
import dev.upshift.perf.PerfProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class FsrConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("upshift.json");

    /**
     * Built during class initialisation, so the first get() reads the file and starts the flusher
     * thread. Only this instance runs the flusher and the final write, not the throwaway one that
     * Gson builds from a file it then fails to read.
     */
    private static final FsrConfig INSTANCE = load().startFlusher();

    /**
     * Dirty flag. {@link #save()} only marks the config dirty, and a background flusher writes it
     * at most once per interval. {@link #flush()} forces a synchronous write.
     */
    private transient boolean savePending;


    /** Bump when the config model changes meaning, so stale files are migrated once. */
    public int schema = 3;
    public Upscaler upscaler = Upscaler.TAAU;
    /** The live render scale. */
    public float customScale = 0.67f;

    /**
     * sanitised() keeps this within 0 to 3.
     */
    public float sharpness = 0.0f;
    public boolean fastUpscale = true;
    public boolean autoFallback = true;
    public boolean allowExperimentalBackends = true;

    // --- frame generation ---
    public FrameGen frameGen = FrameGen.OFF;
    public boolean frameGenForce = false;
    public boolean menuBoost = true;

    // --- performance ---
    /** Scaling goal. */
    public PerfProfile profile = PerfProfile.BALANCED;
    /** Let the adaptive controller move the scale to hold {@link #targetFps}. */
    public boolean dynamicScale = true;
    /** Frame-rate target. */
    public int targetFps = 60;

    /** Current preset tier. */
    public QualityMode quality = QualityMode.QUALITY;

    /** Runtime-only flag; not written to the config file. */
    public transient boolean profileApplied;

    /** How much the debug overlay shows. */
    public OverlayMode overlay = OverlayMode.FULL;

    private FsrConfig() {
    }

    public static FsrConfig get() {
        return INSTANCE;
    }

    public void applyQuality(QualityMode mode) {
        this.quality = mode;
        this.customScale = mode.scale();
    }

    /** Position within {@link QualityMode#forUpscaler} nearest the current scale. */
    public int qualityIndex(Upscaler upscaler) {
        // On equal distance the earlier entry in the list wins, because only a strictly smaller
        // delta replaces it.
        List<QualityMode> modes = QualityMode.forUpscaler(upscaler);
        int best = 0;
        float bestDelta = Float.MAX_VALUE;
        for (int i = 0; i < modes.size(); i++) {
            float delta = Math.abs(modes.get(i).scale() - customScale);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = i;
            }
        }
        return best;
    }

    /** The render scale, clamped to the supported range. */
    public float renderScale() {
        // Clamps again because customScale is public and may be set outside sanitised(); 0.1
        // becomes 0.25.
        return Math.clamp(customScale, 0.25f, 1.0f);
    }

    /** Marks the config dirty. The actual write happens on the flusher thread, not here. */
    public void save() {
        // Cheap enough to call on every slider move; writes are coalesced to at most one per
        // second.
        savePending = true;
    }

    /** Writes immediately and synchronously. */
    public synchronized void flush() {
        // Cleared before writing, so a change made during the write sets the flag again and is
        // written on the next pass.
        savePending = false;
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // A failed write is only logged, and the flag stays cleared, so the change is not
            // retried until the next save().
            Upshift.LOG.error("could not write {}", PATH, e);
        }
    }

    /**
     * Background flusher. Wakes up once a second and writes only if something changed since the
     * last write; a shutdown hook writes a final time when something is pending or there is no file
     * yet.
     */
    private FsrConfig startFlusher() {
        Thread flusher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    return;
                }
                // Reads the flag without locking; a change may wait for the following wake-up
                // before it is seen.
                if (savePending) {
                    flush();
                }
            }
        }, "upshift-config");
        flusher.setDaemon(true);
        flusher.setPriority(Thread.MIN_PRIORITY);
        flusher.start();
        // The final write happens when something is dirty or there is no file yet, so the file
        // exists after a normal exit and one that could not be read is not replaced by defaults.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (savePending || !Files.exists(PATH)) flush();
        }, "upshift-config-final"));
        return this;
    }

    private static FsrConfig load() {
        if (!Files.isRegularFile(PATH)) {
            return new FsrConfig();
        }
        try (Reader reader = Files.newBufferedReader(PATH)) {
            FsrConfig loaded = GSON.fromJson(reader, FsrConfig.class);
            // An empty file parses to null, and that case gets defaults without going through
            // sanitising.
            return loaded == null ? new FsrConfig() : loaded.sanitised();
        } catch (Exception e) {
            Upshift.LOG.warn("could not read {}, using defaults", PATH, e);
            return new FsrConfig();
        }
    }

    /** Keeps hand-edited values inside the ranges the renderer accepts. */
    private FsrConfig sanitised() {
        // Runs before the null checks, so a pre-schema-2 file with OFF or a vendor frame
        // generation mode ends up on FSR1 and INTERNAL.
        if (schema < 2) {
            // Migrate configs written before schema 2.
            schema = 2;
            if (upscaler == Upscaler.OFF) upscaler = Upscaler.FSR1;
            if (frameGen == FrameGen.OFF || frameGen == FrameGen.FSR_FG
                    || frameGen == FrameGen.DLSS_FG || frameGen == FrameGen.XESS_FG) {
                frameGen = FrameGen.INTERNAL;
            }
        }
        if (upscaler == null) upscaler = Upscaler.FSR1;
        if (frameGen == null) frameGen = FrameGen.INTERNAL;
        customScale = Math.clamp(customScale, 0.25f, 1.0f);
        // Null values in the file fall back to usable defaults.
        if (profile == null) profile = PerfProfile.BALANCED;
        // A missing overlay field means OFF here, although a fresh config defaults to FULL.
        if (overlay == null) overlay = OverlayMode.OFF;
        // Derived from the already clamped scale, so a scale of 0.55 picks BALANCED.
        if (quality == null) quality = QualityMode.nearest(customScale);
        targetFps = Math.clamp(targetFps, 20, 1000);
        sharpness = Math.clamp(sharpness, 0.0f, 3.0f);
        return this;
    }
}

package dev.upshift.perf;

/**
 * The shipped performance profiles.
 *
 * <p>Each profile is a set of upscaler and video settings that
 * {@link CpuTuner} applies to the live configuration and persists.
 */
public enum PerfProfile {
    /**
     * Defaults: vanilla particles and entity distance, upscaling from two thirds.
     */
    BALANCED(
            "balanced",
            0.67F, 0.00F, true, 60,
            1.00,
            Particles.VANILLA,
            "keeps vanilla options, upscales at two thirds"),

    /**
     * For CPU-bound systems: shorter entity distance and minimal particles.
     */
    CPU_FIRST(
            "cpu_first",
            0.75F, 0.00F, true, 60,
            0.70,
            Particles.MINIMAL,
            "cuts entity and particle work, keeps the upscale to one tap"),

    /**
     * For GPU-bound systems: half resolution with sharpening, targeting 120 FPS.
     */
    GPU_FIRST(
            "gpu_first",
            0.50F, 0.20F, true, 120,
            1.00,
            Particles.VANILLA,
            "renders at half resolution, sharpens on the way up, targets 120"),

    /**
     * For integrated GPUs: 45% internal resolution, shorter entity distance and
     * fewer particles.
     */
    INTEGRATED(
            "integrated",
            0.45F, 0.00F, true, 45,
            0.60,
            Particles.DECREASED,
            "built for iGPUs: 45% internal, one tap, fewer entities and particles");

    /**
     * Particle level a profile applies.
     */
    public enum Particles {
        /**
         * Emit everything, the default.
         */
        VANILLA,
        /**
         * Fewer particles.
         */
        DECREASED,
        /**
         * Minimal particles.
         */
        MINIMAL
    }

    /**
     * Matched exactly by byId, so each id must be unique and stable across saves.
     */
    private final String id;
    /**
     * Internal resolution scale for the upscaler.
     */
    private final float scale;
    /**
     * 0 on every profile except GPU_FIRST.
     */
    private final float sharpness;
    private final boolean dynamicScale;
    /**
     * CpuTuner clamps this to 20..1000 when tuning.
     */
    private final int targetFps;
    /**
     * Vanilla "entity distance scaling" in its own range.
     */
    private final double entityDistance;
    private final Particles particles;
    private final String note;

    /**
     * The constants above pass their arguments positionally in this order; the two floats and the
     * double are easy to swap.
     */
    PerfProfile(String id, float scale, float sharpness, boolean dynamicScale,
                int targetFps, double entityDistance, Particles particles, String note) {
        this.id = id;
        this.scale = scale;
        this.sharpness = sharpness;
        this.dynamicScale = dynamicScale;
        this.targetFps = targetFps;
        this.entityDistance = entityDistance;
        this.particles = particles;
        this.note = note;
    }

    public String id() {
        return id;
    }

    public float scale() {
        return scale;
    }

    public float sharpness() {
        return sharpness;
    }

    public boolean dynamicScale() {
        return dynamicScale;
    }

    public int targetFps() {
        return targetFps;
    }

    public double entityDistance() {
        return entityDistance;
    }

    public Particles particles() {
        return particles;
    }

    public String note() {
        return note;
    }

    /**
     * The profile with this id, or {@link #BALANCED} for an unknown id.
     */
    public static PerfProfile byId(String id) {
        // A null or unknown id matches nothing and falls through to BALANCED.
        for (PerfProfile profile : values()) {
            if (profile.id.equals(id)) {
                return profile;
            }
        }
        return BALANCED;
    }
}

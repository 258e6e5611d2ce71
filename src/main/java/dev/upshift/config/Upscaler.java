package dev.upshift.config;

/**
 * Upscalers known to the mod.
 *
 * Only {@link #FSR1}, {@link #NIS} and {@link #TAAU} have implementations in this mod. The
 * remaining entries are flagged as needing Vulkan.
 */
public enum Upscaler {
    OFF("off", false, false),
    FSR1("fsr1", false, false),
    NIS("nis", false, false),
    TAAU("taau", false, true),
    FSR2("fsr2", true, true),
    FSR31("fsr31", true, true),
    FSR4("fsr4", true, true),
    XESS("xess", true, true),
    DLSS("dlss", true, true);

    private final String id;
    private final boolean needsVulkan;
    /** Reconstructs from several frames. */
    private final boolean temporal;

    Upscaler(String id, boolean needsVulkan, boolean temporal) {
        this.id = id;
        this.needsVulkan = needsVulkan;
        this.temporal = temporal;
    }

    public String id() {
        return id;
    }

    public boolean needsVulkan() {
        return needsVulkan;
    }

    public boolean temporal() {
        return temporal;
    }

    /**
     * TAAU counts as spatial here even though its temporal flag is true.
     */
    public boolean isSpatial() {
        return this == FSR1 || this == NIS || this == TAAU;
    }

    /** Whether this mod ships an implementation for the upscaler. */
    public boolean isImplementedHere() {
        return this == FSR1 || this == NIS || this == TAAU;
    }

    /**
     * Unknown or null ids map to OFF, which disables upscaling.
     */
    public static Upscaler byId(String id) {
        for (Upscaler u : values()) {
            if (u.id.equals(id)) return u;
        }
        return OFF;
    }
}

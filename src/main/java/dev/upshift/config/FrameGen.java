/*
 * Lists the frame generation modes, each pairing the stable id written to config with a short note
 * on what it relies on; byId turns a stored id back into a mode.
 */
package dev.upshift.config;

/** Frame generation modes. */
public enum FrameGen {
    OFF("off", "none"),
    INTERNAL("internal", "built-in reprojection, camera-motion only"),
    FSR_FG("fsr_fg", "FidelityFX FrameInterpolation (FidelityFX SDK)"),
    DLSS_FG("dlss_fg", "NGX DLSS-G / DLSS multi frame generation"),
    XESS_FG("xess_fg", "XeSS-FG (XeFG 2.x)");

    private final String id;
    private final String requirement;

    FrameGen(String id, String requirement) {
        this.id = id;
        this.requirement = requirement;
    }

    public String id() { return id; }

    public String requirement() { return requirement; }

    /**
     * Scans values() in order; an unknown or null id matches nothing and yields OFF instead of
     * throwing.
     */
    public static FrameGen byId(String id) {
        for (FrameGen f : values()) {
            if (f.id.equals(id)) return f;
        }
        return OFF;
    }
}

/*
 * Lists quality presets, each pairing a string id with a per-axis render scale; byId resolves a
 * stored id back to its preset.
 */
package dev.upshift.config;

/** Quality preset with its per-axis scale factor. */
public enum Quality {
    NATIVE("native", 1.0f),
    ULTRA_QUALITY("ultra_quality", 0.77f),
    QUALITY("quality", 0.67f),
    BALANCED("balanced", 0.59f),
    PERFORMANCE("performance", 0.50f),
    /**
     * Pixel count shrinks by the square of the factor, so 0.5 renders a quarter of native pixels.
     */
    ULTRA_PERFORMANCE("ultra_performance", 0.3333f),
    CUSTOM("custom", 0.75f);

    private final String id;
    private final float scale;

    Quality(String id, float scale) {
        this.id = id;
        this.scale = scale;
    }

    public String id() { return id; }

    /** Per-axis render-resolution multiplier, applied to width and height. */
    public float scale() { return scale; }

    /**
     * An unknown or null id falls back to QUALITY (0.67), not NATIVE.
     */
    public static Quality byId(String id) {
        for (Quality q : values()) {
            if (q.id.equals(id)) return q;
        }
        return QUALITY;
    }
}

package dev.upshift.config;

import java.util.List;

/**
 * The tier an upscaler runs at. Labels are what users recognise.
 *
 * {@link #forUpscaler} lists the tiers offered for each upscaler.
 */
public enum QualityMode {
    ULTRA_PERFORMANCE("ultra_performance", 1f / 3f),
    PERFORMANCE("performance", 1f / 2f),
    /**
     * About 1/1.7, so the render side is 1.7 times smaller than the output on each axis.
     */
    BALANCED("balanced", 0.58823526f),
    QUALITY("quality", 2f / 3f),
    /**
     * 10/13 is about 0.769, matching the 0.77 used in Quality.
     */
    ULTRA_QUALITY("ultra_quality", 10f / 13f),
    NATIVE("native", 1f);

    private final String id;
    private final float scale;

    QualityMode(String id, float scale) {
        this.id = id;
        this.scale = scale;
    }

    public String id() {
        return id;
    }

    public float scale() {
        return scale;
    }

    public String label() {
        return switch (this) {
            case ULTRA_PERFORMANCE -> "Ultra performance";
            case PERFORMANCE -> "Performance";
            case BALANCED -> "Balanced";
            case QUALITY -> "Quality";
            case ULTRA_QUALITY -> "Ultra quality";
            case NATIVE -> "Native (no upscale)";
        };
    }

    /**
     * Searches every mode, not just those offered for an upscaler; a tie keeps the earlier
     * declaration, so 5/12 lands on ULTRA_PERFORMANCE only if strictly closer.
     */
    public static QualityMode nearest(float scale) {
        // Any NaN input never beats MAX_VALUE, so QUALITY is returned.
        QualityMode best = QUALITY;
        float bestDelta = Float.MAX_VALUE;
        for (QualityMode m : values()) {
            float d = Math.abs(m.scale - scale);
            if (d < bestDelta) {
                bestDelta = d;
                best = m;
            }
        }
        return best;
    }

    public static QualityMode byId(String id) {
        for (QualityMode m : values()) {
            if (m.id.equals(id)) return m;
        }
        return QUALITY;
    }

    /**
     * The tiers offered for an upscaler. FSR 1 and NIS get no Ultra Performance tier; the
     * temporal upscalers and TAAU get no Ultra Quality tier.
     */
    public static List<QualityMode> forUpscaler(Upscaler upscaler) {
        // The switch covers every constant, so adding an Upscaler fails to compile until it is
        // listed here.
        return switch (upscaler) {
            case FSR1, NIS -> List.of(ULTRA_QUALITY, QUALITY, BALANCED, PERFORMANCE, NATIVE);
            case TAAU, FSR2, FSR31, FSR4, XESS, DLSS ->
                    List.of(ULTRA_PERFORMANCE, PERFORMANCE, BALANCED, QUALITY, NATIVE);
            // OFF also gets no Ultra Quality tier and no Ultra Performance tier.
            case OFF -> List.of(QUALITY, BALANCED, PERFORMANCE, NATIVE);
        };
    }
}

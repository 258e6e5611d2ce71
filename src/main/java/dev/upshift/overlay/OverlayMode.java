package dev.upshift.overlay;

/**
 * How much the on-screen read-out shows.
 */
public enum OverlayMode {
    /**
     * Read-out hidden.
     */
    OFF,

    COMPACT,

    FULL
}

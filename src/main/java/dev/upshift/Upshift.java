package dev.upshift;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared identifiers used by every side of the mod. */
public final class Upshift {
    /**
     * MOD_ID also names the shared logger, so log lines from every class carry this identifier.
     */
    public static final String MOD_ID = "upshift";
    public static final String NAMESPACE = "upshift";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    private Upshift() {}
}

package dev.upshift.overlay;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rolling frame-time statistics feeding the HUD. Carries a ring buffer so the overlay can draw a
 * live perf graph (not just a number). The frame buffer and cached statistics are guarded by this
 * instance's monitor; the per-second counters are atomic or volatile.
 */
public final class PerfStats {
    private static final PerfStats INSTANCE = new PerfStats();
    /**
     * 240 frames, about four seconds at 60 fps.
     */
    private static final int WINDOW = 240;

    private final long[] frames = new long[WINDOW];
    private final long[] sorted = new long[WINDOW];
    private int cursor;
    private int count;
    private long lastNs;

    private long statsStampNs;
    private double cachedAverage;
    private double cachedWorst;

    private double[] recentCache = new double[0];
    private long recentStampNs;

    private final AtomicInteger generatedInWindow = new AtomicInteger();
    private final AtomicInteger reusedInWindow = new AtomicInteger();
    private volatile int generatedPerSecond;
    private volatile int reusedPerSecond;
    private long generatedWindowStart = System.nanoTime();

    private PerfStats() {}

    public static PerfStats get() {
        return INSTANCE;
    }

    /** Records the interval since the previous call; gaps over two seconds are ignored. */
    public synchronized void onFrame() {
        long now = System.nanoTime();
        // The first call only sets the baseline, producing no sample.
        long delta = lastNs == 0L ? 0L : now - lastNs;
        lastNs = now;
        // Drops stalls such as pauses or loading so they don't skew statistics.
        if (delta <= 0L || delta > 2_000_000_000L) {
            return;
        }

        frames[cursor] = delta;
        cursor = (cursor + 1) % WINDOW;
        if (count < WINDOW) count++;

        // Publishes the counters roughly once a second, but only when frames arrive.
        if (now - generatedWindowStart > 1_000_000_000L) {
            generatedPerSecond = generatedInWindow.getAndSet(0);
            reusedPerSecond = reusedInWindow.getAndSet(0);
            generatedWindowStart = now;
        }

        // Statistics recompute at most every 100 ms to keep per-frame cost low.
        if (now - statsStampNs > 100_000_000L) {
            restamp(now);
        }
    }

    /** A generated frame was presented in place of a full render. */
    public void onGeneratedFrame() {
        generatedInWindow.incrementAndGet();
    }

    /** A menu frame was presented instead of rendering the world. */
    public void onMenuFrame() {
        reusedInWindow.incrementAndGet();
    }

    public synchronized double averageMs() {
        return cachedAverage;
    }

    /** Recompute the over-window mean and 99th percentile together on one throttled pass. */
    private void restamp(long now) {
        statsStampNs = now;
        if (count == 0) {
            cachedAverage = 0.0;
            cachedWorst = 0.0;
            return;
        }

        long sum = 0L;
        // Once the ring is full, indexes 0..count-1 cover the whole window regardless of cursor.
        for (int i = 0; i < count; i++) {
            sum += frames[i];
        }
        cachedAverage = (sum / 1_000_000.0) / count;

        // Under 20 samples the percentile would just be the maximum, so it reports 0.
        if (count < 20) {
            cachedWorst = 0.0;
            return;
        }
        System.arraycopy(frames, 0, sorted, 0, count);
        Arrays.sort(sorted, 0, count);
        // Nearest-rank 99th percentile, e.g. count 240 gives ceil(237.6)-1 = 237.
        int index = Math.max(0, (int) Math.ceil(count * 0.99) - 1);
        cachedWorst = sorted[index] / 1_000_000.0;
    }

    public synchronized double worstPercentMs() {
        return cachedWorst;
    }

    public synchronized double maximumMs() {
        if (count == 0) return 0.0;
        double max = 0.0;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, frames[i] / 1_000_000.0);
        }
        return max;
    }

    /** Generated frames counted over the last full second. */
    public int generatedPerSecond() {
        return generatedPerSecond;
    }

    /** Menu frames counted over the last full second. */
    public int reusedPerSecond() {
        return reusedPerSecond;
    }

    /**
     * The most recent {@code size} frame times (ms), oldest first — feeds the live perf graph.
     * Unfilled slots are zero. The result is cached and refreshed at most every 100 ms.
     */
    public synchronized double[] recent(int size) {
        double[] out = recentCache;
        // Changing size discards the cache and forces a refresh.
        if (out.length != size) {
            out = new double[size];
            recentCache = out;
            recentStampNs = 0L;
        }
        long now = System.nanoTime();
        // Within 100 ms the same array is returned; callers share it and should not modify it.
        if (now - recentStampNs < 100_000_000L) return out;
        recentStampNs = now;
        int n = Math.min(size, count);
        for (int i = 0; i < size; i++) {
            // oldest -> newest; slots from n on are zero padding.
            out[i] = i < n ? frames[(cursor - n + i + WINDOW) % WINDOW] / 1_000_000.0 : 0.0;
        }
        return out;
    }
}

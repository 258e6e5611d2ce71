/*
 * Applies a performance profile and, while dynamic scaling is on, steers the internal render scale
 * toward a target frame rate. apply writes the profile's values into FsrConfig and into the
 * vanilla options, and saves both. onFrame must run once per frame: it counts frames and, every
 * half second, turns the frames and the work times fed in through recordWork into window averages.
 * It then moves customScale by 0.1 within 0.3 to 1.0 when in a level, with no screen open and the
 * window active. workMs and averageFrameMs expose the last window's results.
 */
package dev.upshift.perf;

import dev.upshift.Upshift;
import dev.upshift.config.FsrConfig;
import dev.upshift.gpu.GpuProfile;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.server.level.ParticleStatus;

/**
 * Applies a {@linkplain PerfProfile performance profile} and, when
 * {@link FsrConfig#dynamicScale} is on, tunes the internal resolution scale
 * to hold a frame-time target.
 *
 * <p>The decision is made on the frame's recorded work time when there is one,
 * and falls back to the wall-clock frame time otherwise.
 */
public final class CpuTuner {
    private static final CpuTuner INSTANCE = new CpuTuner();

    /**
     * Zero means no frame has been seen yet, so the first onFrame call only sets a timestamp and
     * is not counted.
     */
    private long lastFrameNs;
    private long windowStartNs = System.nanoTime();
    private long frames;

    private double averageMs;

    private long lastSaveNs;
    /**
     * Makes the priority raise happen once, on the thread of the first onFrame call.
     */
    private boolean priorityRaised;

    // The work-interval average over the current window.
    private double workSumMs;
    private long workFrames;
    private double workAverageMs;

    // Last scale step direction and when a reversal was last allowed, so the
    // loop does not bounce up and down every window.
    private int lastDirection;
    private long lastReverseNs;

    private CpuTuner() {
    }

    public static CpuTuner get() {
        return INSTANCE;
    }

    public void apply(PerfProfile profile) {
        FsrConfig config = FsrConfig.get();
        config.profile = profile;
        // The profile's scale is only a starting point; onFrame may later move customScale up or
        // down.
        config.customScale = profile.scale();
        config.sharpness = profile.sharpness();
        config.dynamicScale = profile.dynamicScale();
        config.targetFps = profile.targetFps();
        config.save();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options != null) {
            minecraft.options.entityDistanceScaling().set(profile.entityDistance());
            OptionInstance<ParticleStatus> particles = minecraft.options.particles();
            // Maps the profile's particle level onto the vanilla setting; the switch covers all
            // three constants.
            particles.set(switch (profile.particles()) {
                case VANILLA -> ParticleStatus.ALL;
                case DECREASED -> ParticleStatus.DECREASED;
                case MINIMAL -> ParticleStatus.MINIMAL;
            });
            minecraft.options.save();
        }

        if (FsrConfig.get().menuBoost) {
            dropMenuBlur();
        }

        // Only throttle the frame rate while the window is minimized.
        try {
            if (minecraft.options != null) {
                minecraft.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
                minecraft.options.save();
            }
        } catch (Throwable ignored) {
        }

        Upshift.LOG.info("performance profile set to {}: {}", profile.id(), profile.note());
    }

    public void dropMenuBlur() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.options == null) {
                return;
            }
            // Writes and logs only when blur is non-zero, so repeated calls stay quiet.
            if (minecraft.options.menuBackgroundBlurriness().get() != 0) {
                minecraft.options.menuBackgroundBlurriness().set(0);
                Upshift.LOG.info("menu background blur off: the screens draw their own background now");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Integrated GPUs get INTEGRATED; every other GPU gets BALANCED.
     */
    public static PerfProfile firstRunProfile(GpuProfile gpu) {
        if (gpu.integrated()) {
            return PerfProfile.INTEGRATED;
        }
        return PerfProfile.BALANCED;
    }

    public void onFrame() {
        long now = System.nanoTime();
        // Counts intervals between frames rather than calls, so the first frame adds nothing.
        if (lastFrameNs != 0L) {
            frames++;
        }
        lastFrameNs = now;

        if (!priorityRaised) {
            priorityRaised = true;
            try {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            } catch (Throwable ignored) {
            }
        }

        // Evaluate in half-second windows.
        if (now - windowStartNs < 500_000_000L) {
            return;
        }

        // For example, 30 counted frames over 0.5 s give 16.67 ms; max(1, frames) avoids a
        // division by zero.
        double ms = (now - windowStartNs) / 1_000_000.0 / Math.max(1L, frames);
        averageMs = ms;
        // With no work recorded this window, the work average falls back to the wall-clock
        // average.
        workAverageMs = workFrames == 0L ? ms : workSumMs / workFrames;
        workSumMs = 0.0;
        workFrames = 0L;
        windowStartNs = now;
        frames = 0L;

        FsrConfig config = FsrConfig.get();
        if (!config.dynamicScale) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Averages are still updated above, but scaling is skipped with no level loaded, a screen
        // open, or the window unfocused.
        if (minecraft.level == null || minecraft.gui.screen() != null || !minecraft.isWindowActive()) {
            return;
        }

        // A target of 60 gives 16.67 ms, so the scale steps down above 18.33 ms, steps up below
        // 13.67 ms, and holds in between.
        int target = Math.clamp(config.targetFps, 20, 1000);
        double targetMs = 1000.0 / target;
        double budgetMs = workAverageMs > 0.0 ? workAverageMs : ms;

        float scale = config.customScale;
        float next = scale;
        int direction = 0;
        if (budgetMs > targetMs * 1.1) {
            next = scale - 0.1F;
            direction = -1;
        } else if (budgetMs < targetMs * 0.82) {
            next = scale + 0.1F;
            direction = 1;
        }
        // Rounds to tenths, so 0.67 - 0.1 = 0.57 becomes 0.6.
        next = Math.round(Math.clamp(next, 0.3F, 1.0F) * 10.0F) / 10.0F;

        // A change of direction waits at least 1.5 s after the previous one.
        if (direction != 0 && lastDirection != 0 && direction != lastDirection) {
            // Returning here skips this window's step and leaves lastDirection unchanged, so the
            // reversal is tried again next window.
            if (now - lastReverseNs < 1_500_000_000L) {
                return;
            }
            lastReverseNs = now;
        }
        if (direction != 0) {
            lastDirection = direction;
        }

        // Writes only a real step; at 0.3 or 1.0 the clamp makes next equal scale, so nothing
        // changes.
        if (Math.abs(next - scale) >= 0.049F) {
            config.customScale = next;
            // Persist at most every ten seconds.
            if (now - lastSaveNs > 10_000_000_000L) {
                // Steps made between saves stay in memory until a later step or apply saves the
                // config.
                lastSaveNs = now;
                config.save();
            }
        }
    }

    public double averageFrameMs() {
        return averageMs;
    }

    public double workMs() {
        return workAverageMs;
    }

    public void recordWork(double workMs) {
        // Values of zero or less, or above one second, are ignored and not counted in the work
        // average.
        if (workMs <= 0.0 || workMs > 1000.0) {
            return;
        }
        workSumMs += workMs;
        workFrames++;
    }
}

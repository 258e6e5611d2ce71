package dev.upshift.gpu;

import dev.upshift.config.FrameGen;
import dev.upshift.config.Upscaler;

import java.util.ArrayList;
import java.util.List;

/**
 * What this machine can actually do, rendered in language a user can act on.
 *
 * One row per upscaler and one per frame generator. Every row says whether it
 * can run, and when it cannot it says why: unsupported hardware names the GPU
 * generation, a blocked path names the missing backend, core or runtime.
 */
public record CapabilityReport(
        GpuProfile gpu,
        Backend backend,
        String deviceName,
        String vendorName,
        String driverInfo,
        List<Row<Upscaler>> upscalers,
        List<Row<FrameGen>> frameGenerators
) {

    /**
     * UNSUPPORTED rows are hidden from the offered lists; BLOCKED rows stay visible so users can
     * act on the detail text.
     */
    public enum State {
        /** Runs right now. */
        READY,
        /** The hardware can do it; something else is missing. */
        BLOCKED,
        /** This hardware cannot run it. */
        UNSUPPORTED
    }

    /** One capability, fully explained. */
    public record Row<T>(T target, State state, String detail) {
        public boolean ready() {
            return state == State.READY;
        }
    }

    public Row<Upscaler> row(Upscaler upscaler) {
        for (Row<Upscaler> row : upscalers) {
            if (row.target() == upscaler) return row;
        }
        // A target absent from the report comes back as an UNSUPPORTED row instead of null.
        return new Row<>(upscaler, State.UNSUPPORTED, "not probed");
    }

    public Row<FrameGen> row(FrameGen frameGen) {
        for (Row<FrameGen> row : frameGenerators) {
            if (row.target() == frameGen) return row;
        }
        return new Row<>(frameGen, State.UNSUPPORTED, "not probed");
    }

    public List<Upscaler> runnableUpscalers() {
        List<Upscaler> out = new ArrayList<>();
        for (Row<Upscaler> row : upscalers) {
            if (row.ready()) out.add(row.target());
        }
        return List.copyOf(out);
    }

    /**
     * Includes BLOCKED entries, unlike runnableUpscalers which keeps only READY ones.
     */
    public List<Upscaler> offeredUpscalers() {
        List<Upscaler> out = new ArrayList<>();
        for (Row<Upscaler> row : upscalers) {
            if (row.state() != State.UNSUPPORTED) out.add(row.target());
        }
        return List.copyOf(out);
    }

    public List<FrameGen> offeredFrameGenerators() {
        List<FrameGen> out = new ArrayList<>();
        for (Row<FrameGen> row : frameGenerators) {
            if (row.state() != State.UNSUPPORTED) out.add(row.target());
        }
        return List.copyOf(out);
    }

    public List<FrameGen> runnableFrameGenerators() {
        List<FrameGen> out = new ArrayList<>();
        for (Row<FrameGen> row : frameGenerators) {
            if (row.ready()) out.add(row.target());
        }
        return List.copyOf(out);
    }

    /** Multi-line summary for the log; names causes, not generic advice. */
    public List<String> summaryLines() {
        // Mutable list, unlike the other accessors.
        List<String> lines = new ArrayList<>();
        lines.add("GPU: " + gpu.describe());
        lines.add("backend: " + backend.label() + ", driver: " + driverInfo);
        for (Row<Upscaler> row : upscalers) {
            lines.add("upscale/" + row.target().id() + ": " + row.state() + " - " + row.detail());
        }
        for (Row<FrameGen> row : frameGenerators) {
            lines.add("framegen/" + row.target().id() + ": " + row.state() + " - " + row.detail());
        }
        return lines;
    }
}

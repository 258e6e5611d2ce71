// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A buffer of the stand-in device: it keeps its label, usage and bytes. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_UNIFORM = 128;

    public final String label;
    public final int usage;
    private final byte[] bytes;
    private boolean closed;

    public GpuBuffer(String label, int usage, ByteBuffer data) {
        this.label = label;
        this.usage = usage;
        this.bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
    }

    /** The whole buffer, as the target of a write. */
    public Slice slice() {
        return new Slice(this);
    }

    /** Copies {@code data} to the start of the buffer; it must fit. */
    public void write(ByteBuffer data) {
        if (closed) throw new IllegalStateException("buffer " + label + " is closed");
        if (data.remaining() > bytes.length) {
            throw new IllegalArgumentException("buffer " + label + " holds " + bytes.length
                    + " bytes, the write has " + data.remaining());
        }
        data.duplicate().get(bytes, 0, data.remaining());
    }

    /** The contents read as floats in the machine's byte order, as the mod writes them. */
    public float[] floats() {
        ByteBuffer view = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        float[] out = new float[bytes.length / 4];
        for (int i = 0; i < out.length; i++) out[i] = view.getFloat(i * 4);
        return out;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    public record Slice(GpuBuffer buffer) {
    }
}

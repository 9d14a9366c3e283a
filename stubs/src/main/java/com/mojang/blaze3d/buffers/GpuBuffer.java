/* Stand-in for Minecraft's blaze3d GpuBuffer (not the real class): a labelled buffer of a given size and usage that stores nothing. */
package com.mojang.blaze3d.buffers;

/** A GPU buffer: label, usage flags and size; its contents are not kept. */
public class GpuBuffer implements AutoCloseable {
    /** Usage flag: the buffer may be the destination of a write or copy. */
    public static final int USAGE_COPY_DST = 8;
    /** Usage flag: the buffer may be bound as a uniform buffer. */
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final int size;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.size = size;
    }

    public String getLabel() {
        return label;
    }

    public int usage() {
        return usage;
    }

    /** Size in bytes. */
    public int size() {
        return size;
    }

    /** The whole buffer as a slice. */
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return label + " (" + size + " bytes)";
    }
}

/* Stand-in for Minecraft's blaze3d GpuTexture (not the real class): label, size and format of a texture that holds no pixels. */
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** A texture with one mip level; it keeps its label, size and format but no pixel data. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    public GpuFormat getFormat() {
        return format;
    }

    /** Width of mip level {@code mipLevel} (only level 0 exists). */
    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    /** Height of mip level {@code mipLevel} (only level 0 exists). */
    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return 1;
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
        return label + " " + width + "x" + height + " " + format;
    }
}

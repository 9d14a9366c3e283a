/* Stand-in for Minecraft's blaze3d GpuSampler (not the real class): holds the sampler settings it was created with. */
package com.mojang.blaze3d.textures;

import java.util.OptionalDouble;

/** Sampler state; created by {@code GpuDevice.createSampler}. */
public class GpuSampler implements AutoCloseable {
    private final AddressMode addressModeU;
    private final AddressMode addressModeV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final int maxAnisotropy;
    private final OptionalDouble maxLod;
    private boolean closed;

    public GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
                      int maxAnisotropy, OptionalDouble maxLod) {
        this.addressModeU = addressModeU;
        this.addressModeV = addressModeV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxAnisotropy = maxAnisotropy;
        this.maxLod = maxLod;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // This stub's close only sets a flag and frees nothing, whereas the real sampler's close
        // releases its GPU sampler object.
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuSampler[" + addressModeU + "/" + addressModeV + ", " + minFilter + "/" + magFilter
                + ", aniso " + maxAnisotropy + ", maxLod " + maxLod + "]";
    }
}

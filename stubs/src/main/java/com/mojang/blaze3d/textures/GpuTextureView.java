/* Stand-in for Minecraft's blaze3d GpuTextureView (not the real class): a view of a whole GpuTexture. */
package com.mojang.blaze3d.textures;

/** A view of all of a texture, used to bind it for sampling or as a pass target. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    /** True once this view or its texture was closed. */
    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "view of " + texture;
    }
}

/* Stand-in for Minecraft's blaze3d RenderTarget (not the real class): a labelled colour (and optional depth) texture pair; draws nothing. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * A render target: a colour texture of the given format and, when {@code useDepth}, a depth texture,
 * both at {@link #width} x {@link #height}. The colour texture carries the target's label.
 */
public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    protected final String label;
    protected final GpuFormat format;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth, GpuFormat format) {
        this.label = label == null ? "Unnamed" : label;
        this.useDepth = useDepth;
        this.format = format;
    }

    /** The name the target was created with, e.g. {@code Main} or {@code solbelio_scene}. */
    public String getLabel() {
        return label;
    }

    /** Reallocates the textures at the new size. */
    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    /** Closes and drops the textures; the getters return null until the next {@link #createBuffers}. */
    public void destroyBuffers() {
        if (colorTextureView != null) colorTextureView.close();
        if (colorTexture != null) colorTexture.close();
        if (depthTextureView != null) depthTextureView.close();
        if (depthTexture != null) depthTexture.close();
        colorTextureView = null;
        colorTexture = null;
        depthTextureView = null;
        depthTexture = null;
    }

    /** Allocates the textures at {@code width} x {@code height}. */
    public void createBuffers(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Render target " + label + " size out of bounds: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(label, format, width, height);
        colorTextureView = new GpuTextureView(colorTexture);
        if (useDepth) {
            depthTexture = new GpuTexture(label + "/depth", GpuFormat.D32_FLOAT, width, height);
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    /** The depth view, or null when the target has no depth. */
    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    @Override
    public String toString() {
        return label + " " + width + "x" + height;
    }
}

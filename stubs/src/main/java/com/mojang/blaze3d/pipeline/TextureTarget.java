/* Stand-in for Minecraft's blaze3d TextureTarget (not the real class): an off-screen RenderTarget allocated at construction. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

/** An off-screen render target whose textures exist from construction on. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String name, int width, int height, boolean useDepth, GpuFormat format) {
        super(name, useDepth, format);
        createBuffers(width, height);
    }
}

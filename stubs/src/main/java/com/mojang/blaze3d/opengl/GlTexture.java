/* Stand-in for Minecraft's blaze3d GlTexture (not the real class): a GpuTexture with an OpenGL name; the stand-in device makes none. */
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

/** An OpenGL-backed texture. The stand-in device never creates one (it has no OpenGL context). */
public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(String label, GpuFormat format, int width, int height, int id) {
        super(label, format, width, height);
        this.id = id;
    }

    /** The OpenGL texture name. */
    public int glId() {
        return id;
    }
}

/* Stand-in for Minecraft's blaze3d GpuFormat (not the real class): the texture formats the mod and its targets use. */
package com.mojang.blaze3d;

/** Pixel format of a texture or colour target. */
public enum GpuFormat {
    RGBA8_UNORM,
    RG16_FLOAT,
    R32_FLOAT,
    /** Format of the depth texture a {@code RenderTarget} with depth allocates. */
    D32_FLOAT
}

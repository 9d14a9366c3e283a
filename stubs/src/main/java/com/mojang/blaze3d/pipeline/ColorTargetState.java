/* Stand-in for Minecraft's blaze3d ColorTargetState (not the real class): blend, format and write mask of a colour target. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

import java.util.Optional;

/**
 * How a pipeline writes its colour target.
 *
 * @param blend     blend function, empty for no blending
 * @param format    format of the colour target
 * @param writeMask RGBA write mask, bit 0 = red ... bit 3 = alpha (15 = all)
 */
public record ColorTargetState(Optional<?> blend, GpuFormat format, int writeMask) {
    /** No blending, RGBA8, all channels written. */
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);
}

/* Stand-in for Minecraft's blaze3d GpuBufferSlice (not the real class): a byte range of a GpuBuffer. */
package com.mojang.blaze3d.buffers;

/**
 * A range of a buffer.
 *
 * @param buffer the buffer
 * @param offset first byte
 * @param length number of bytes
 */
public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}

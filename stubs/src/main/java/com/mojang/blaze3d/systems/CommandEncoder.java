/* Stand-in for Minecraft's blaze3d CommandEncoder (not the real class): opens render passes and checks copies and buffer writes, which move no data. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import org.joml.Vector4fc;

/** Records GPU commands. Only one render pass may be open at a time, and no other command runs while it is. */
public class CommandEncoder {
    private RenderPass openPass;

    CommandEncoder() {
    }

    /** Opens a pass drawing into {@code colorTarget}; close it (try-with-resources) before the next command. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Vector4fc> clearColor) {
        checkNoOpenPass();
        if (colorTarget == null) throw new IllegalArgumentException("Render pass needs a color target");
        if (colorTarget.isClosed()) throw new IllegalStateException("Color texture " + colorTarget.texture().getLabel() + " is closed");
        openPass = new RenderPass(this, label.get(), colorTarget.texture(), clearColor);
        return openPass;
    }

    void passClosed(RenderPass pass) {
        if (openPass == pass) openPass = null;
    }

    private void checkNoOpenPass() {
        if (openPass != null) {
            throw new IllegalStateException("Close the existing render pass (" + openPass.label() + ") before performing additional commands");
        }
    }

    /** Copies a {@code width} x {@code height} region; checks it lies inside both textures, as the real encoder does. */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {
        checkNoOpenPass();
        if (source.isClosed()) throw new IllegalStateException("Source texture " + source.getLabel() + " is closed");
        if (destination.isClosed()) throw new IllegalStateException("Destination texture " + destination.getLabel() + " is closed");
        if (mipLevel < 0 || mipLevel >= source.getMipLevels() || mipLevel >= destination.getMipLevels()) {
            throw new IllegalArgumentException("Invalid mipLevel " + mipLevel);
        }
        if (source.getFormat() != destination.getFormat()) {
            throw new IllegalArgumentException("Cannot copy " + source.getFormat() + " (" + source.getLabel() + ") to "
                    + destination.getFormat() + " (" + destination.getLabel() + ")");
        }
        checkRegion("Source", source, mipLevel, sourceX, sourceY, width, height);
        checkRegion("Destination", destination, mipLevel, destX, destY, width, height);
    }

    private static void checkRegion(String what, GpuTexture t, int mip, int x, int y, int w, int h) {
        if (x < 0 || y < 0 || w < 0 || h < 0
                || (long) x + w > t.getWidth(mip) || (long) y + h > t.getHeight(mip)) {
            throw new IllegalArgumentException(what + " region (" + x + ", " + y + ", " + w + "x" + h + ") is out of bounds of "
                    + t.getLabel() + " " + t.getWidth(mip) + "x" + t.getHeight(mip));
        }
    }

    /** Writes {@code data} (position to limit) at the slice; checks the buffer and bounds, keeps nothing. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        checkNoOpenPass();
        GpuBuffer buffer = slice.buffer();
        if (buffer.isClosed()) throw new IllegalStateException("Buffer " + buffer.getLabel() + " is closed");
        if ((buffer.usage() & GpuBuffer.USAGE_COPY_DST) == 0) {
            throw new IllegalStateException("Buffer " + buffer.getLabel() + " needs USAGE_COPY_DST to be written to");
        }
        if (slice.offset() < 0 || slice.length() < 0 || (long) slice.offset() + slice.length() > buffer.size()) {
            throw new IllegalArgumentException("Slice " + slice.offset() + "+" + slice.length() + " is out of bounds of "
                    + buffer.getLabel() + " (" + buffer.size() + " bytes)");
        }
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Cannot write " + data.remaining() + " bytes into a slice of length "
                    + slice.length() + " of " + buffer.getLabel());
        }
    }
}

/* Stand-in for Minecraft's ProjectionMatrixBuffer (not the real class): uploads a projection matrix. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;

public class ProjectionMatrixBuffer {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String name) {
        buffer = RenderSystem.getDevice().createBuffer(() -> name, 0, 64);
    }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        return buffer.slice();
    }
}

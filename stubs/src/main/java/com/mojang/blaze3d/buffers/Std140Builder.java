/* Stand-in for Minecraft's blaze3d Std140Builder (not the real class): writes values into a ByteBuffer with std140 packing. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

/**
 * Writes uniform-block members in std140 layout (float aligned to 4, vec4 and mat4 to 16, matrices
 * column-major) into a zeroed buffer. Writing past the buffer's size throws.
 */
public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** A builder over {@code size} zeroed bytes allocated on {@code stack}. */
    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.calloc(size));
    }

    static int align(int offset, int alignment) {
        return (offset + alignment - 1) / alignment * alignment;
    }

    /** Moves to the next multiple of {@code alignment} and reserves {@code bytes}; returns the start. */
    private int reserve(int alignment, int bytes) {
        int start = align(buffer.position(), alignment);
        if (start + bytes > buffer.capacity()) {
            throw new IllegalStateException("std140 block overflow: " + bytes + " bytes at offset " + start
                    + " do not fit in " + buffer.capacity());
        }
        buffer.position(start + bytes);
        return start;
    }

    public Std140Builder putFloat(float value) {
        buffer.putFloat(reserve(4, 4), value);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        int at = reserve(16, 16);
        buffer.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z).putFloat(at + 12, w);
        return this;
    }

    /** Writes the matrix column-major. */
    public Std140Builder putMat4f(Matrix4fc matrix) {
        matrix.get(reserve(16, 64), buffer);
        return this;
    }

    /** The written bytes: position 0, limit at the end of the last member. */
    public ByteBuffer get() {
        return buffer.flip();
    }
}

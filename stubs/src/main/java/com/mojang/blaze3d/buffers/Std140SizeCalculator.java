/* Stand-in for Minecraft's blaze3d Std140SizeCalculator (not the real class): byte size of a std140 uniform block. */
package com.mojang.blaze3d.buffers;

/**
 * Adds up members with std140 alignment (float: 4, vec4 and mat4: 16). {@link #get()} rounds the block
 * up to a multiple of 16, as std140 requires of a block's size.
 */
public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator add(int align, int bytes) {
        size = Std140Builder.align(size, align) + bytes;
        return this;
    }

    public Std140SizeCalculator putFloat() {
        return add(4, 4);
    }

    public Std140SizeCalculator putVec4() {
        return add(16, 16);
    }

    public Std140SizeCalculator putMat4f() {
        return add(16, 64);
    }

    /** Block size in bytes, a multiple of 16. */
    public int get() {
        return Std140Builder.align(size, 16);
    }
}

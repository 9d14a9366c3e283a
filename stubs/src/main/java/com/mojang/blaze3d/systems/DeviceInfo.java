/* Stand-in for Minecraft's blaze3d DeviceInfo (not the real class): facts about the GPU device the renderer depends on. */
package com.mojang.blaze3d.systems;

/** Device properties; the stand-in reports OpenGL conventions. */
public final class DeviceInfo {
    private final boolean zZeroToOne;

    public DeviceInfo(boolean zZeroToOne) {
        this.zZeroToOne = zZeroToOne;
    }

    /** True when clip-space depth is [0, 1] (Vulkan), false when [-1, 1] (OpenGL). */
    public boolean isZZeroToOne() {
        return zZeroToOne;
    }
}

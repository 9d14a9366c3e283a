/* Stand-in for Minecraft's blaze3d InputConstants (not the real class): the GLFW key codes the mod binds. */
package com.mojang.blaze3d.platform;

/** Key codes (GLFW values). */
public final class InputConstants {
    public static final int KEY_F6 = 295;
    public static final int KEY_F8 = 297;
    public static final int KEY_F9 = 298;

    private InputConstants() {
    }
}

/* Stand-in for Minecraft's KeyEvent (not the real class): one key press. */
package net.minecraft.client.input;

/** A key press; {@code key} is the GLFW key code (e.g. 256 = Escape). */
public record KeyEvent(int key) {
}

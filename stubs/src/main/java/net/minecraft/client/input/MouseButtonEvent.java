/* Stand-in for Minecraft's MouseButtonEvent (not the real class): position in GUI pixels and button. */
package net.minecraft.client.input;

/** A mouse button press, release or drag at {@code (x, y)}; button 0 is the left one. */
public record MouseButtonEvent(double x, double y, int button) {
}

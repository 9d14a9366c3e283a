/* Stand-in for Minecraft's CharacterEvent (not the real class): one typed character. */
package net.minecraft.client.input;

/** A typed character, as a Unicode code point. */
public record CharacterEvent(int codepoint) {
}

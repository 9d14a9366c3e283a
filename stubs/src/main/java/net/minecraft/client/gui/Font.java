/* Stand-in for Minecraft's Font (not the real class): every character is 6 pixels wide. */
package net.minecraft.client.gui;

/** Measures text with a fixed width per character. */
public class Font {
    /** Pixels per character. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}

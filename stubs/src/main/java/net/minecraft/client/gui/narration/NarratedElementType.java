/* Stand-in for Minecraft's NarratedElementType (not the real class): what a narrated text is. */
package net.minecraft.client.gui.narration;

/** The kind of a narrated piece of text. */
public enum NarratedElementType {
    TITLE
}

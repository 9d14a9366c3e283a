/* Stand-in for Minecraft's NarrationElementOutput (not the real class): where a widget puts its narration. */
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives the texts a widget wants read out. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}

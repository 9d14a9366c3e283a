/* Stand-in for Minecraft's SoundInstance (not the real class). */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();
}

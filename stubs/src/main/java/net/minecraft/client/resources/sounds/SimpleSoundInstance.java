/* Stand-in for Minecraft's SimpleSoundInstance (not the real class). */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent event, float pitch, float volume) implements SoundInstance {
    /** A non-positional UI sound. */
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, pitch, volume);
    }

    @Override
    public Identifier getIdentifier() { return event.location(); }
}

/* Stand-in for Minecraft's BuiltInRegistries (not the real class). */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();
}

/*
 * Defines two sound events, each keyed by an identifier from Solbelio.id, and adds both to the
 * game's sound-event registry. register must run before either event is played; Keybinds plays
 * SWITCH_UPSCALE when a feature turns on and SWITCH_NATIVE when it turns off.
 */
package com.solbelio;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Custom HUD-style sounds fired when Solbelio flips to / off / between modes.
 */
public final class SolbelioSounds {
    private SolbelioSounds() {}

    public static final Identifier SWITCH_NATIVE_ID  = Solbelio.id("switch_native");
    public static final Identifier SWITCH_UPSCALE_ID = Solbelio.id("switch_upscale");

    public static final SoundEvent SWITCH_NATIVE  = SoundEvent.createVariableRangeEvent(SWITCH_NATIVE_ID);
    public static final SoundEvent SWITCH_UPSCALE = SoundEvent.createVariableRangeEvent(SWITCH_UPSCALE_ID);

    public static void register() {
        Registry.register(BuiltInRegistries.SOUND_EVENT, SWITCH_NATIVE_ID,  SWITCH_NATIVE);
        Registry.register(BuiltInRegistries.SOUND_EVENT, SWITCH_UPSCALE_ID, SWITCH_UPSCALE);
    }
}

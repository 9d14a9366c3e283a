/*
 * Registers three key mappings in one category and polls them on every client tick. One opens the
 * options screen, one switches Solbelio on or off, and one switches the FPS overlay. Each press
 * shows a HUD toast and plays a short UI sound chosen from the new state. register must run once
 * before the first tick, because onTick reads the three fields without a null check.
 */
package com.solbelio.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.solbelio.Solbelio;
import com.solbelio.SolbelioSounds;
import com.solbelio.client.gui.SolbelioOptions;
import com.solbelio.client.gui.SolbelioOptionsScreen;
import com.solbelio.client.hud.SolbelioHud;
import com.solbelio.config.SolbelioConfig;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/** Client keybinds. */
public final class Keybinds {
    private Keybinds() {}

    private static KeyMapping toggleKey;
    private static KeyMapping overlayKey;
    private static KeyMapping settingsKey;

    public static void register() {
        KeyMapping.Category cat =
                KeyMapping.Category.register(Solbelio.id("main"));
        toggleKey   = reg(new KeyMapping("key.solbelio.toggle",   InputConstants.KEY_F6, cat));
        overlayKey  = reg(new KeyMapping("key.solbelio.overlay",  InputConstants.KEY_F8, cat));
        settingsKey = reg(new KeyMapping("key.solbelio.settings", InputConstants.KEY_F9, cat));
        ClientTickEvents.END_CLIENT_TICK.register(Keybinds::onTick);
    }

    private static KeyMapping reg(KeyMapping km) {
        return KeyMappingHelper.registerKeyMapping(km);
    }

    private static void onTick(Minecraft client) {
        // Each loop drains every click queued since the last tick, so two quick presses act twice;
        // for the toggle keys that ends back in the starting state.
        while (settingsKey.consumeClick()) {
            playUi(client, SolbelioSounds.SWITCH_UPSCALE);
            client.setScreenAndShow(new SolbelioOptionsScreen(null));
        }
        while (toggleKey.consumeClick()) {
            SolbelioConfig cfg = SolbelioConfig.get();
            // The label and sound are chosen after toggling, so they report the new state: enabled
            // shows the current mode label with the upscale sound, disabled shows "Off" with the
            // native sound.
            cfg.toggleEnabled();
            SolbelioHud.showToast("Solbelio", cfg.enabled ? SolbelioOptions.modeLabel(cfg.mode) : "Off");
            playUi(client, cfg.enabled ? SolbelioSounds.SWITCH_UPSCALE : SolbelioSounds.SWITCH_NATIVE);
        }
        while (overlayKey.consumeClick()) {
            SolbelioConfig cfg = SolbelioConfig.get();
            cfg.showOverlay = !cfg.showOverlay;
            cfg.save();
            SolbelioHud.showToast("FPS Overlay", cfg.showOverlay ? "On" : "Off");
            playUi(client, cfg.showOverlay ? SolbelioSounds.SWITCH_UPSCALE : SolbelioSounds.SWITCH_NATIVE);
        }
    }

    private static void playUi(Minecraft client, SoundEvent sound) {
        // With no sound manager only the sound is skipped; the key's action has already happened.
        if (client.getSoundManager() != null) {
            // In forUI(sound, pitch, volume), 0.9f is the pitch and 0.35f the volume; UI sounds
            // play without a world position.
            client.getSoundManager().play(SimpleSoundInstance.forUI(sound, 0.9f, 0.35f));
        }
    }
}

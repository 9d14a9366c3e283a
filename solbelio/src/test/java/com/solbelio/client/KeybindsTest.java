/*
 * Starts an already benchmarked install inside a world, then in one test presses the toggle key
 * twice, the overlay key and the settings key. After each press it checks the in-memory config,
 * the saved JSON, the last sound, the HUD toast text and the size of the target the level was
 * drawn into. The static `mc` is shared by the helpers.
 */
package com.solbelio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.google.gson.JsonParser;
import com.solbelio.TestHost;
import com.solbelio.client.gui.SolbelioOptionsScreen;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: F6 toggles Solbelio (toast, sound), F8 the FPS overlay, F9 opens the options screen. */
class KeybindsTest {
    /**
     * One temporary game directory for the class, so config/solbelio.json is written into it.
     */
    @TempDir static Path gameDir;
    static Minecraft mc;

    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/solbelio.json"))).getAsJsonObject();
    }

    /** Presses a key, runs a tick and frame, and returns the HUD text once the toast has faded in. */
    private static List<String> press(int key) throws Exception {
        mc.pressKey(key);
        TestHost.run(mc, 1);
        // Waits 250 ms of real time so the time-based toast has faded in before the extra frame
        // whose HUD text is returned.
        Thread.sleep(250);
        mc.renderFrame(true);
        return mc.gameRenderer.lastHud.texts().stream().map(Text::string).toList();
    }

    private static String lastSound() {
        List<Identifier> played = mc.getSoundManager().played();
        // The last entry is the sound from the most recent press; an empty list would throw.
        return played.get(played.size() - 1).toString();
    }

    @Test
    void f6TogglesF8FlipsOverlayF9OpensScreen() throws Exception {
        mc = TestHost.startInWorld(gameDir);
        SolbelioConfig cfg = SolbelioConfig.get();
        // While enabled, the level is drawn into a scene target of 1281x720 rather than the
        // 1920x1080 window.
        assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);

        List<String> hud = press(295); // F6: off
        assertFalse(cfg.enabled);
        assertFalse(saved().get("enabled").getAsBoolean());
        assertEquals("solbelio:switch_native", lastSound());
        assertTrue(hud.contains("Solbelio") && hud.contains("Off"), hud::toString);
        assertTrue(mc.gameRenderer.levelTarget.endsWith(" 1920x1080"), "switched off, the level is drawn at native size");
        // No render pass of the last frame may carry the "solbelio/" prefix while the mod is off.
        assertTrue(RenderSystem.passLog().stream().noneMatch(p -> p.startsWith("solbelio/")), RenderSystem.passLog()::toString);

        hud = press(295); // F6: on again, the toast names the upscaler
        assertTrue(cfg.enabled);
        assertTrue(saved().get("enabled").getAsBoolean());
        assertEquals("solbelio:switch_upscale", lastSound());
        assertTrue(hud.contains("Solbelio") && hud.contains("XAIS 2"), hud::toString);
        assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);

        hud = press(297); // F8
        assertTrue(cfg.showOverlay);
        assertTrue(saved().get("showOverlay").getAsBoolean());
        assertTrue(hud.contains("FPS Overlay") && hud.contains("On") && hud.contains(" FPS"), hud::toString);

        assertNull(mc.screen);
        // The HUD text returned by this press is not needed; only the opened screen is checked.
        press(298); // F9
        assertInstanceOf(SolbelioOptionsScreen.class, mc.screen);
    }
}

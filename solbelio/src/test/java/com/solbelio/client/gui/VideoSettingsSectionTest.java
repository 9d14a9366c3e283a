/*
 * Starts a host game in a temporary directory and opens the video settings screen. It checks that
 * the Solbelio options follow the vanilla ones, both in the option list and in the drawn text, by
 * order and by height. It then changes two options: one through its text value and one by a mouse
 * click on its drawn label. After each change it reads the shared SolbelioConfig instance and the
 * JSON file under config to confirm the value was stored.
 */
package com.solbelio.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: the vanilla Video Settings screen gets the Solbelio section, whose options save the settings. */
class VideoSettingsSectionTest {
    /**
     * Static, so the one directory holds the game and its config/solbelio.json for the whole
     * class.
     */
    @TempDir static Path gameDir;

    @Test
    void solbelioSectionFollowsVanillaOptionsAndSaves() throws Exception {
        Minecraft mc = TestHost.start(gameDir);
        SolbelioConfig cfg = SolbelioConfig.get();
        mc.setScreenAndShow(new VideoSettingsScreen(null, mc, mc.options));
        // The cast holds because VideoSettingsScreen is an OptionsSubScreen, and the list order it
        // returns is the order checked next.
        List<OptionInstance<?>> options = ((OptionsSubScreen) mc.screen).optionsList().options();
        // Only the first five captions are pinned, so FXAA and any other later entries may come in
        // any order.
        assertEquals(List.of("Render Distance", "Max Framerate", "VSync", "Brightness", "Upscaling"),
                options.subList(0, 5).stream().map(o -> o.caption().getString()).toList());

        // A rendered frame fills lastScreen with the drawn text, which supplies the labels and
        // their positions used below.
        mc.renderFrame(true);
        List<Text> texts = mc.gameRenderer.lastScreen.texts();
        List<String> lines = texts.stream().map(Text::string).toList();
        // indexOf gives -1 for a missing line, and the next assertion rejects that together with a
        // wrong order.
        int brightness = lines.indexOf("Brightness: 50%"), header = lines.indexOf("Solbelio");
        int upscaling = lines.indexOf("Upscaling: ON");
        assertTrue(brightness >= 0 && header > brightness && upscaling > header, lines::toString);
        // Checks the vertical order too, because the order of entries in the text list need not
        // match their position on screen.
        assertTrue(texts.get(brightness).y() < texts.get(header).y()
                && texts.get(header).y() < texts.get(upscaling).y(), lines::toString);

        // the host sets an option by its text ...
        OptionInstance<?> fxaa = options.stream().filter(o -> o.caption().getString().equals("FXAA")).findFirst().orElseThrow();
        // setFromString parses "on" through the option itself, so the config field only changes if
        // that option's setter writes it.
        fxaa.setFromString("on");
        assertTrue(cfg.fxaa);
        Path file = gameDir.resolve("config/solbelio.json");
        // Reads the file from disk, so this passes only if setting the option saved the config
        // right away.
        assertTrue(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("fxaa").getAsBoolean());

        // ... and a click on a Solbelio button goes through the list to its option
        Text up = texts.get(upscaling);
        // Clicks the horizontal middle of the "Upscaling: ON" label at its top y with button 0;
        // the Upscaling option drives the enabled field.
        mc.screen.mouseClicked(new MouseButtonEvent(up.x() + up.width() / 2.0, up.y(), 0), false);
        assertFalse(cfg.enabled);
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertFalse(saved.get("enabled").getAsBoolean());
        // The texts from the first frame are stale after the click, so a new frame is drawn before
        // reading the labels again.
        mc.renderFrame(true);
        List<String> after = mc.gameRenderer.lastScreen.texts().stream().map(Text::string).toList();
        // FXAA still reading ON shows that the click changed only its own option.
        assertTrue(after.contains("Upscaling: OFF") && after.contains("FXAA: ON"), after::toString);
    }
}

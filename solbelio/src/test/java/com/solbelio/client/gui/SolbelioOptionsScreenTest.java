/*
 * Drives the Solbelio options screen as a player would: each helper renders a frame, finds text by
 * its exact drawn string, and clicks its centre, types into a row or scrolls the wheel. Assertions
 * check what the rows show next, the in-memory config, and the JSON files under config. One
 * Minecraft instance is started for the whole class, and each test opens a fresh screen. Config
 * values and profile files carry over between tests, since nothing resets them.
 */
package com.solbelio.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbelio.TestHost;
import com.solbelio.client.SolbelioSupport;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Util;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: the Solbelio options screen, driven by clicks, keys and the wheel on what it drew. */
class SolbelioOptionsScreenTest {
    /**
     * Static, so the one game directory serves every test in the class.
     */
    @TempDir static Path gameDir;
    static Minecraft mc;
    static SolbelioConfig cfg;

    @BeforeAll
    static void start() {
        mc = TestHost.start(gameDir);
        cfg = SolbelioConfig.get();
    }

    /**
     * Renders a frame first, so the texts come from the screen's current state.
     */
    private static List<Text> frame() {
        mc.renderFrame(true);
        return mc.gameRenderer.lastScreen.texts();
    }

    /**
     * The first exact match wins; on failure the message carries a dump of everything drawn.
     */
    private static Text find(String s) {
        return frame().stream().filter(t -> t.string().equals(s)).findFirst()
                .orElseThrow(() -> new AssertionError("'" + s + "' not drawn:\n" + mc.gameRenderer.lastScreen.dump()));
    }

    /** Everything drawn on the label's line, left to right (e.g. "Upscaler < XAIS 2 >"). */
    private static String line(String label) {
        // Texts sharing the label's y form one row, ordered by x: a row showing the label, the
        // chevrons and the value joins to "Upscaler < XAIS 2 >".
        int y = find(label).y();
        return frame().stream().filter(t -> t.y() == y).sorted(Comparator.comparingInt(Text::x))
                .map(Text::string).collect(Collectors.joining(" "));
    }

    private static void click(Text t) {
        // Clicks at the text's horizontal centre, 4 px below its y.
        MouseButtonEvent e = new MouseButtonEvent(t.x() + t.width() / 2.0, t.y() + 4, 0);
        mc.screen.mouseClicked(e, false);
        // The release happens at the same point, completing a normal click.
        mc.screen.mouseReleased(e);
    }

    private static void click(String s) {
        click(find(s));
    }

    /** Clicks a number row, clears it and types {@code chars}, then Enter. */
    private static void type(String label, String chars) {
        click(label);
        // Removes at most four characters of the row's current text.
        for (int i = 0; i < 4; i++) mc.screen.keyPressed(new KeyEvent(259)); // backspace
        chars.codePoints().forEach(cp -> mc.screen.charTyped(new CharacterEvent(cp)));
        // Enter commits the typed value.
        mc.screen.keyPressed(new KeyEvent(257));
    }

    private static void scroll(int notches) {
        // Each positive notch sends one event with a vertical amount of -1, which scrolls the page
        // down, so `scroll(1)` moves the rows up.
        for (int i = 0; i < Math.abs(notches); i++) mc.screen.mouseScrolled(480, 300, 0, -Math.signum(notches));
    }

    private static JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config").resolve(file))).getAsJsonObject();
    }

    @Test
    void rowsChangeAndSaveWhatTheyShow() throws Exception {
        mc.setScreenAndShow(new SolbelioOptionsScreen(null));

        // A fresh screen shows Solbelio as enabled, so this first click turns it off.
        click("Upscaling"); // the master toggle
        assertFalse(cfg.enabled);
        assertFalse(json("solbelio.json").get("enabled").getAsBoolean());

        assertEquals("Upscaler < XAIS 2 >", line("Upscaler"));
        click("Upscaler"); // anywhere but the left chevron: next
        assertEquals("Upscaler < XeSS >", line("Upscaler"));
        assertEquals("XESS", json("solbelio.json").get("mode").getAsString());

        int y = find("Quality").y(); // the left chevron steps back
        // The left chevron is the "<" drawn on the same row as Quality.
        click(frame().stream().filter(t -> t.y() == y && t.string().equals("<")).findFirst().orElseThrow());
        assertEquals("Quality < Ultra Quality >", line("Quality"));
        assertEquals("ULTRA_QUALITY", json("solbelio.json").get("quality").getAsString());

        assertEquals("Preset < Custom >", line("Preset"));
        click("Preset");
        // A preset writes mode, quality and frame generation together, and switches Solbelio on.
        assertEquals("Preset < Balanced >", line("Preset"));
        JsonObject saved = json("solbelio.json");
        assertEquals("XAIS2_ULTRA", saved.get("mode").getAsString());
        assertEquals("QUALITY", saved.get("quality").getAsString());
        assertEquals(2, saved.get("fgFactor").getAsInt());
        assertTrue(saved.get("enabled").getAsBoolean(), "a preset switches Solbelio on");
        // The row shows the saved factor minus one: a saved value of 2 shows 1, and typing 4 below
        // stores 5.
        assertEquals("Frame Gen 1 \u00d7", line("Frame Gen"));

        type("Frame Gen", "x4"); // the letter is ignored
        assertEquals("Frame Gen 4 \u00d7", line("Frame Gen"));
        assertEquals(5, cfg.fgFactor);
        assertEquals(5, json("solbelio.json").get("fgFactor").getAsInt());

        assertTrue(frame().stream().anyMatch(t -> t.string().equals("RECONSTRUCTION")));
        click("Advanced"); // fold: the advanced cards go, the support card moves up into view
        assertFalse(json("solbelio.json").get("advancedOpen").getAsBoolean());
        List<String> folded = frame().stream().map(Text::string).toList();
        assertFalse(folded.contains("RECONSTRUCTION"), folded::toString);
        assertTrue(folded.contains("View Profile"), folded::toString);
        click("Advanced");
        assertTrue(json("solbelio.json").get("advancedOpen").getAsBoolean());
        assertTrue(frame().stream().anyMatch(t -> t.string().equals("RECONSTRUCTION")));
    }

    @Test
    void scrollingAndProfiles() throws Exception {
        mc.setScreenAndShow(new SolbelioOptionsScreen(null));
        int y0 = find("Reprojection").y();
        scroll(1);
        // Measured from the same label, so the shift comes only from the one notch.
        assertEquals(y0 - 20, find("Reprojection").y(), "one wheel notch moves the rows up 20 px");
        scroll(100); // to the bottom: the Debug and Profiles cards

        type("Base FPS Cap", "120");
        assertEquals("Base FPS Cap 120 FPS", line("Base FPS Cap"));
        assertEquals(120, json("solbelio.json").get("baseFpsCap").getAsInt());
        assertEquals("Profile < (none) >", line("Profile"));

        click("New");
        assertEquals("Profile < profile 1 >", line("Profile"));
        // New saves the current values as "profile 1.json" under config/solbelio-profiles and
        // selects it.
        assertEquals(120, json("solbelio-profiles/profile 1.json").get("baseFpsCap").getAsInt());

        type("Base FPS Cap", "60");
        // Load replaces the typed 60 with the profile's 120 in memory, in the saved config and on
        // the row.
        click("Load");
        assertEquals(120, cfg.baseFpsCap);
        assertEquals(120, json("solbelio.json").get("baseFpsCap").getAsInt());
        assertEquals("Base FPS Cap 120 FPS", line("Base FPS Cap"));

        type("Base FPS Cap", "60");
        click("Save");
        // Save writes the current 60 into the selected profile's file.
        assertEquals(60, json("solbelio-profiles/profile 1.json").get("baseFpsCap").getAsInt());

        click("Delete");
        // Delete removes the file and returns the selection to "(none)".
        assertFalse(Files.exists(gameDir.resolve("config/solbelio-profiles/profile 1.json")));
        assertEquals("Profile < (none) >", line("Profile"));
    }

    @Test
    void doneClosesWhereAScrolledRowReachesUnderIt() {
        // Each scroll depth from 0 to 39 notches gets a fresh screen, so a different row can lie
        // under the Done button each time.
        for (int notches = 0; notches < 40; notches++) {
            mc.setScreenAndShow(new SolbelioOptionsScreen(null));
            scroll(notches);
            Text done = find("Done");
            // The press lands 5 px above the text, where a scrolled row may overlap the button;
            // Done must still receive it.
            mc.screen.mouseClicked(new MouseButtonEvent(done.x(), done.y() - 5, 0), false); // the button's top edge
            assertNull(mc.screen, "Done closes after " + notches + " notches");
        }
    }

    @Test
    void supportCardShowsDownloadsAndOpensProfile() {
        mc.setScreenAndShow(new SolbelioOptionsScreen(null));
        scroll(100); // the card is the last thing on the page
        // offline, the background refresh failed: the fallback count is shown
        find("1M+ downloads  \u00b7  Solbelio author");
        click("View Profile");
        // The host's record of opened URIs must hold exactly this one URI, the profile page.
        assertEquals(List.of(URI.create(SolbelioSupport.PROFILE_URL)), Util.getPlatform().opened());
    }
}

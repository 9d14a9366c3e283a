/*
 * Joins a world once for the class with the overlay on, then drives ticks and frames with real
 * sleeps between them so the FPS counter and toast timing see wall-clock time. One test reads the
 * pill's number, the internal-to-output size and the 1% low line from the last HUD frame. The
 * other shows a toast while F3 is open and checks that only the pill hides. Both share mc and cfg,
 * so each test sets overlayDetailed itself.
 */
package com.solbelio.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: the HUD layer: FPS pill, detail panel, toasts, and the F3 screen. */
class SolbelioHudTest {
    @TempDir static Path gameDir;
    static Minecraft mc;
    static SolbelioConfig cfg;

    @BeforeAll
    static void joinWorld() {
        mc = TestHost.startInWorld(gameDir);
        cfg = SolbelioConfig.get();
        // The overlay stays on for every test; the tests only switch the detail panel.
        cfg.showOverlay = true;
    }

    /** Ticks and frames paced about {@code ms} apart for {@code n} rounds; the HUD text of the last frame. */
    private static List<Text> paced(int n, long ms) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // The sleep comes before each round, so n=120 and ms=8 span a little over one second
            // of frames.
            Thread.sleep(ms);
            TestHost.run(mc, 1);
        }
        // Only the final round's HUD text is returned.
        return mc.gameRenderer.lastHud.texts();
    }

    private static List<String> strings(List<Text> texts) {
        return texts.stream().map(Text::string).toList();
    }

    @Test
    void pillShowsFpsAndDetailShowsInternalToOutputSize() throws Exception {
        cfg.overlayDetailed = true;
        // About a second of paced frames, so getFps covers a full second of this pacing.
        List<Text> hud = paced(120, 8);
        int fps = mc.getFps();
        Text label = hud.stream().filter(t -> t.string().equals(" FPS")).findFirst().orElseThrow(() -> new AssertionError(hud));
        // The number is the text drawn just before the " FPS" label, and the matching y confirms
        // they share a line.
        Text number = hud.get(hud.indexOf(label) - 1);
        assertEquals(label.y(), number.y());
        int shown = Integer.parseInt(number.string());
        // The tolerance is the larger of 5 and a quarter of the FPS; for example, at 100 FPS the
        // pill may read 75 to 125.
        assertTrue(Math.abs(shown - fps) <= Math.max(5, fps / 4), "pill " + shown + " vs " + fps + " frames in the last second");

        // levelTarget reads "solbelio_scene WxH", and stripping the prefix leaves the internal
        // size.
        String internal = mc.gameRenderer.levelTarget.substring("solbelio_scene ".length());
        assertEquals("1281x720", internal);
        List<String> lines = strings(hud);
        // U+2192 is the arrow between the internal size and the output size on the detail line.
        assertTrue(lines.contains(internal + " \u2192 1920x1080"), lines::toString);
        assertTrue(lines.stream().anyMatch(s -> s.matches("1% low \\d+")), lines::toString);
    }

    @Test
    void toastShowsUnderF3WhichHidesOnlyThePill() throws Exception {
        cfg.overlayDetailed = false;
        // One unpaced round is enough for the pill to be drawn with detail off.
        assertTrue(strings(paced(1, 0)).contains(" FPS"));
        mc.pressKey(292); // F3
        SolbelioHud.showToast("Profile saved", "profile 1");
        // The 250 ms pause lets the toast fade in before the frame is read.
        List<String> lines = strings(paced(1, 250)); // faded in
        assertTrue(lines.contains("Profile saved") && lines.contains("profile 1"), lines::toString);
        // F3 is open, so the pill is hidden while the toast is still drawn.
        assertFalse(lines.contains(" FPS"), lines::toString);

        // The second press closes F3 again.
        mc.pressKey(292);
        // Two seconds outlast the toast, so it is gone while the pill is back.
        lines = strings(paced(1, 2000)); // the toast has run its course
        assertTrue(lines.contains(" FPS"), lines::toString);
        assertFalse(lines.contains("Profile saved"), lines::toString);
    }
}

/*
 * Seeds the config directory with stale support metadata and a solid 16x16 avatar PNG before
 * start. It then waits for the background fetch thread to fail offline. Finally it checks that the
 * cached values and timestamp are kept, that the avatar texture is masked to a circle, and that
 * the bottom of the options screen shows the cached download count and the avatar.
 */
package com.solbelio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.NativeImage;
import com.solbelio.TestHost;
import com.solbelio.client.gui.SolbelioOptionsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the support card's cached downloads and avatar, and the offline refresh. */
class SolbelioSupportTest {
    @TempDir static Path gameDir;

    @Test
    void staleCacheIsShownAndKeptWhenTheRefreshFailsOffline() throws Exception {
        Path dir = Files.createDirectories(gameDir.resolve("config"));
        // 11 days is 950,400,000 ms; the 11L keeps the product in long arithmetic.
        long staleTs = System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000; // older than the 10-day refresh
        Path meta = dir.resolve("solbelio-support.properties");
        Files.writeString(meta, "downloads=2.5M\nts=" + staleTs + "\n");
        BufferedImage png = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Every pixel gets the same opaque colour, so any pixel inside the mask can be compared to
        // it.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) png.setRGB(x, y, 0xFF3366CC);
        ImageIO.write(png, "png", dir.resolve("solbelio-support-avatar.png").toFile());

        Minecraft mc = TestHost.start(gameDir);
        // the stale cache starts one background refresh; with no network it fails
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Finds the fetch thread by name among live threads and waits up to 20 s; if it has
            // already ended, no thread matches and nothing is joined.
            if (t.getName().equals("Solbelio-Support-Fetch")) t.join(20_000);
        }
        mc.tick(); // the avatar upload queued for the client thread
        assertEquals("2.5M", SolbelioSupport.downloads());
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(meta)) { p.load(in); }
        assertEquals(Long.toString(staleTs), p.getProperty("ts"), "a failed refresh leaves the cache as it was");
        assertEquals("2.5M", p.getProperty("downloads"));

        NativeImage avatar = ((DynamicTexture) mc.getTextureManager().getTexture(SolbelioSupport.AVATAR_ID)).getPixels();
        assertEquals(16, avatar.getWidth());
        // The unsigned shift takes the top byte as 0 to 255 without sign extension; the corner
        // pixel lies outside the circle.
        assertEquals(0, avatar.getPixel(0, 0) >>> 24, "outside the circle is transparent");
        // The centre pixel keeps the full colour value.
        assertEquals(0xFF3366CC, avatar.getPixel(8, 8), "inside it keeps the picture");

        mc.setScreenAndShow(new SolbelioOptionsScreen(null));
        // 100 notches at one point on the screen is enough to reach the end of the page.
        for (int i = 0; i < 100; i++) mc.screen.mouseScrolled(480, 300, 0, -1); // the card ends the page
        mc.renderFrame(true);
        GuiGraphicsExtractor screen = mc.gameRenderer.lastScreen;
        List<String> lines = screen.texts().stream().map(GuiGraphicsExtractor.Text::string).toList();
        assertTrue(lines.contains("2.5M downloads  \u00b7  Solbelio author"), screen::dump);
        assertTrue(screen.blits().stream().anyMatch(b -> b.texture().equals(SolbelioSupport.AVATAR_ID)), screen::dump);
        // "mo" would have been drawn in place of the avatar.
        assertFalse(lines.contains("mo"), "the avatar replaces the initials");
    }
}

package com.solbelio.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solbelio.TestHost;
import com.solbelio.client.render.SolbelioFrameHistory;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13 (and job 12's other half): the first-join self-heal, and a world change resetting the renderer. */
class SolbelioFirstJoinFixTest {
    @TempDir static Path gameDir;

    /**
     * Targets are named "solbelio_scene WxH". LOW is QUALITY on a 1920x1080 window: 1920 x 0.667 ≈
     * 1281, 1080 x 0.667 ≈ 720.
     */
    private static final String LOW = "solbelio_scene 1281x720", NATIVE = "solbelio_scene 1920x1080";

    @Test
    void selfHealThenWorldChangeResetsRenderer() throws Exception {
        // A config from an earlier launch: no benchmark runs (it would render native while measuring).
        Path file = gameDir.resolve("config/solbelio.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"enabled\": true, \"mode\": \"XAIS2_ULTRA\", \"quality\": \"QUALITY\"}");
        Minecraft mc = TestHost.start(gameDir);
        // Raw bytes are kept so the later check catches any rewrite, even one with identical
        // values.
        byte[] saved = Files.readAllBytes(file);

        // After joining: 19 ticks upscaled, Solbelio off (native) for two ticks, then back on; the file is untouched.
        mc.joinWorld();
        List<String> drawnInto = new ArrayList<>();
        // The target is read after every round, so each native round shows up as its own entry.
        for (int i = 0; i < 25; i++) {
            TestHost.run(mc, 1);
            drawnInto.add(mc.gameRenderer.levelTarget);
        }
        List<String> expected = new ArrayList<>(Collections.nCopies(19, LOW));
        // Rounds 20 and 21 render native and round 22 is upscaled again. Moving the self-heal by
        // one tick breaks this list.
        expected.addAll(List.of(NATIVE, NATIVE, LOW, LOW, LOW, LOW));
        assertEquals(expected, drawnInto);
        assertTrue(SolbelioConfig.get().enabled);
        assertArrayEquals(saved, Files.readAllBytes(file), "the saved file is untouched");

        // A slightly smaller scale is held back by the size hysteresis while the level stays the same ...
        SolbelioConfig.get().quality = SolbelioConfig.Quality.CUSTOM;
        // 1920 x 0.62 = 1190.4 and 1080 x 0.62 = 669.6, which gives the 1190x670 expected after
        // the world change.
        SolbelioConfig.get().customRenderScale = 0.62f;
        TestHost.run(mc, 3);
        // The step from 0.667 to 0.62 stays inside the hysteresis, so the size holds while the
        // level is the same.
        assertEquals(LOW, mc.gameRenderer.levelTarget);
        assertTrue(SolbelioFrameHistory.hasHistory());
        // ... but a new ClientLevel resets the renderer: camera history dropped, the scene re-sized at once.
        mc.leaveWorld();
        mc.joinWorld();
        // The tick alone must drop the history, before any frame renders.
        mc.tick();
        assertFalse(SolbelioFrameHistory.hasHistory());
        mc.renderFrame(true);
        assertEquals("solbelio_scene 1190x670", mc.gameRenderer.levelTarget);
    }
}

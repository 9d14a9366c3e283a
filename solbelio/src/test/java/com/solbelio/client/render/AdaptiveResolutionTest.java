package com.solbelio.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;
import com.solbelio.config.SolbelioConfig.Quality;
import com.solbelio.config.SolbelioConfig.UpscaleMode;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the scene size follows the frame rate (dynamic scale, low-FPS rescue), camera motion and stillness. */
class AdaptiveResolutionTest {
    @TempDir static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void join() {
        mc = TestHost.startInWorld(gameDir);
    }

    /** Default settings with the given quality; rescue only where asked. */
    static SolbelioConfig settings(Quality quality, boolean rescue) {
        SolbelioConfig cfg = SolbelioConfig.get();
        // Copying in a default config resets every field a previous test changed on the shared
        // instance.
        cfg.applyFrom(new SolbelioConfig());
        cfg.quality = quality;
        cfg.lowFpsRescue = rescue;
        return cfg;
    }

    /** Rounds (each followed by {@code pauseMs}) until the level's target is {@code want}, for at most {@code maxMs}. */
    static long roundsUntil(String want, long pauseMs, long maxMs) throws InterruptedException {
        long start = System.nanoTime(), ms = 0;
        // The loop ends on the wanted target or after maxMs, and the assertEquals then fails if
        // time ran out.
        while (!want.equals(mc.gameRenderer.levelTarget) && ms < maxMs) {
            TestHost.run(mc, 1);
            Thread.sleep(pauseMs);
            ms = (System.nanoTime() - start) / 1_000_000;
        }
        assertEquals(want, mc.gameRenderer.levelTarget);
        return ms;
    }

    @Test
    void dynamicQualityLowersTheScaleBelowTargetFps() throws InterruptedException {
        settings(Quality.DYNAMIC, false);       // target 60 fps
        // Waiting over a second empties the one-second FPS window, so the first reading is 0.
        Thread.sleep(1100);                     // no frame in the last second: FPS starts at 0
        TestHost.run(mc, 12);                   // at most 12 fps: each frame lowers the scale, down to 0.4
        // 1920 x 0.4 = 768 and 1080 x 0.4 = 432.
        assertEquals("solbelio_scene 768x432", mc.gameRenderer.levelTarget);
    }

    @Test
    void lowFpsRescueStepsDownUnderSustainedLowFps() throws InterruptedException {
        settings(Quality.QUALITY, true);
        TestHost.run(mc, 1);
        assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);
        // ~10 fps (< 32) held for 1.2 s: one step down the ladder, 0.667 x 0.85.
        long ms = roundsUntil("solbelio_scene 1089x612", 100, 5000);
        // With 100 ms rounds (about 10 fps), the step must not come before 1.2 s.
        assertTrue(ms >= 1200, "stepped down after " + ms + " ms");
    }

    @Test
    void motionAdaptiveLowersTheScaleWhileTheCameraTurns() throws InterruptedException {
        settings(Quality.QUALITY, false).motionAdaptive = true;
        TestHost.run(mc, 1);
        assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);
        for (int i = 1; i <= 20 && !"solbelio_scene 896x504".equals(mc.gameRenderer.levelTarget); i++) {
            // The yaw grows by 5° more every round, so the turn speeds up until the scale drops.
            mc.player.moveTo(0, 64, 0, 5f * i, 0);   // ~70 px of motion per frame: 0.667 x 0.7
            TestHost.run(mc, 1);
            Thread.sleep(10);
        }
        // 0.667 x 0.7 ≈ 0.467, giving 1920 x 0.467 ≈ 896 and 1080 x 0.467 ≈ 504.
        assertEquals("solbelio_scene 896x504", mc.gameRenderer.levelTarget);
    }

    @Test
    void staticRefineRampsToNativeWhileStillWithHeadroom() throws InterruptedException {
        SolbelioConfig cfg = settings(Quality.PERFORMANCE, false);
        // NEAREST is used because refine applies to spatial upscalers.
        cfg.mode = UpscaleMode.NEAREST;         // refine is for spatial upscalers
        cfg.staticRefine = true;
        TestHost.run(mc, 1);
        // PERFORMANCE is half scale: 960x540.
        assertEquals("solbelio_scene 960x540", mc.gameRenderer.levelTarget);
        // There is no pause between rounds, so the frame rate stays high while the camera holds
        // still.
        roundsUntil("solbelio_scene 1920x1080", 0, 3000);   // > 66 fps, still camera: builds 3.0/s
    }
}

package com.solbelio.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: generated frames replace level renders; the factor sets how many; the base-FPS cap holds back real frames. */
class FrameGenTest {
    /**
     * Static so the game directory, and with it the one started host, is shared by all tests in
     * the class.
     */
    @TempDir static Path gameDir;
    static Minecraft mc;
    /**
     * Kept across tests so that every round, in any test, turns the camera by a further degree and
     * never repeats a view.
     */
    static float yaw;

    @BeforeAll
    static void join() {
        mc = TestHost.start(gameDir);
        SolbelioConfig cfg = SolbelioConfig.get();
        cfg.benchmarked = true;
        // With pacing off the tests count generated frames without waiting for a real-time slot.
        cfg.fgPacing = false;           // generated frames are not held to a real-time slot
        cfg.fgMotionResolution = false; // the turning camera does not change the scene size
        cfg.lowFpsRescue = false;
        mc.joinWorld();
        // The 40 rounds run before any test changes the frame-gen settings.
        TestHost.run(mc, 40);
    }

    /** One round with the camera turned 1 degree (so a frame pair is interpolated, not held); the level's target. */
    static String round() {
        yaw += 1;
        mc.player.moveTo(0, 64, 0, yaw, 0);
        TestHost.run(mc, 1);
        return mc.gameRenderer.levelTarget;
    }

    /** One round with frame gen off (which drops the captured pair), then frame gen at {@code factor}. */
    static void frameGenFrom0(int factor) {
        // A factor of 1 means frame gen is off, which drops any pair captured by an earlier test.
        SolbelioConfig.get().fgFactor = 1;
        round();
        SolbelioConfig.get().fgFactor = factor;
    }

    @Test
    void factor2CancelsTheLevelRenderOnceTwoRealFramesWereCaptured() {
        frameGenFrom0(2);
        assertNotNull(round());
        assertNotNull(round());
        assertNull(round(), "the third frame is generated");
        // The generated frame's only pass is the interpolation, drawn straight into the 1920x1080
        // main target.
        assertEquals(List.of("solbelio/framegen_interp | solbelio:pipeline/frame_interp | Main 1920x1080"),
                RenderSystem.passLog());
        assertNotNull(round());
    }

    @Test
    void factor3PresentsTwoGeneratedFramesPerRealOne() {
        frameGenFrom0(3);
        // Six rounds get past the two capture frames, so that the counted window is steady.
        for (int i = 0; i < 6; i++) round();
        int generated = 0;
        for (int i = 0; i < 30; i++) if (round() == null) generated++;
        // At factor 3, two of every three frames are generated: 30 rounds give 20 generated and 10
        // real.
        assertEquals(20, generated);
    }

    @Test
    void baseFpsCapSpacesRealFrames() {
        frameGenFrom0(2);
        SolbelioConfig.get().baseFpsCap = 20;   // one real frame per 50 ms
        long start = System.nanoTime();
        int real = 0;
        for (int i = 0; i < 12; i++) if (round() != null) real++;
        long ms = (System.nanoTime() - start) / 1_000_000;
        // The cap is reset before asserting, so that a failure does not leave it set for the other
        // tests sharing this host.
        SolbelioConfig.get().baseFpsCap = 0;
        // Rounds 1 and 2 are real; rounds 3 to 12 alternate, which gives 5 more real frames, 7 in
        // all.
        assertEquals(7, real, "two real frames, then generated and real ones alternate");
        // Seven real frames held 50 ms apart need at least 6 gaps, that is 300 ms.
        assertTrue(ms >= (real - 1) * 50L, "12 rounds took only " + ms + " ms");
    }
}

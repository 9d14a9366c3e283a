/*
 * Joins a world with benchmarking marked done and Solbelio off. Each test resets the settings to
 * defaults, applies one change, runs 40 rounds and inspects the level target name and the pass
 * log. A log entry reads "label | pipeline | target WxH", so tests compare labels, pipelines and
 * which target a pass writes. Order(1) runs the disabled case before any other test has drawn
 * through a scene target; the unannotated tests follow it, and each render call resets the config
 * first.
 */
package com.solbelio.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;
import com.solbelio.config.SolbelioConfig.Quality;
import com.solbelio.config.SolbelioConfig.UpscaleMode;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: the upscaler paths, post passes, SSAA and the native-size hand, as the host renders them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpscalePathsTest {
    @TempDir static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void join() {
        mc = TestHost.start(gameDir);
        // benchmarked and enabled are set on the singleton before joinWorld, so the world is
        // joined with these values in place.
        SolbelioConfig.get().benchmarked = true;
        SolbelioConfig.get().enabled = false;
        mc.joinWorld();
    }

    /** Default settings plus {@code change} (rescue off: its timing is Job 9's), 40 rounds; the Solbelio passes. */
    static List<String> render(Consumer<SolbelioConfig> change) {
        SolbelioConfig cfg = SolbelioConfig.get();
        // applyFrom copies a fresh default instance into the shared singleton, undoing changes
        // left by earlier tests.
        cfg.applyFrom(new SolbelioConfig());
        // Low-FPS rescue off keeps frame timing from stepping the scene size during the 40 rounds.
        cfg.lowFpsRescue = false;
        change.accept(cfg);
        TestHost.run(mc, 40);
        // The filter drops entries that are not Solbelio passes, such as the hand pass.
        return RenderSystem.passLog().stream().filter(p -> p.startsWith("solbelio/")).toList();
    }

    /**
     * Keeps the text before the first " |"; for example, "solbelio/easu |
     * solbelio:pipeline/fsr_easu | ..." gives "solbelio/easu", and a string without " |" makes
     * substring throw.
     */
    static String label(String pass) { return pass.substring(0, pass.indexOf(" |")); }

    @Test @Order(1)
    void disabledBeforeAnySceneTargetDrawsNatively() {
        List<String> passes = render(c -> c.enabled = false);
        // With Solbelio off the level is drawn straight into Main at full size, and no Solbelio
        // pass runs.
        assertEquals("Main 1920x1080", mc.gameRenderer.levelTarget);
        assertEquals(List.of(), passes);
    }

    @Test
    void fsr1RunsEasuThenRcasIntoMain() {
        List<String> passes = render(c -> c.mode = UpscaleMode.FSR1);
        assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);
        assertEquals(List.of("solbelio/easu", "solbelio/rcas"), passes.stream().map(UpscalePathsTest::label).toList());
        // RCAS is the last pass here, so it writes Main.
        assertTrue(passes.get(1).endsWith("| Main 1920x1080"), passes::toString);
    }

    @Test
    void fxaaRunsAfterTheUpscalerAndWritesMain() {
        List<String> passes = render(c -> { c.mode = UpscaleMode.FSR1; c.fxaa = true; });
        assertEquals(List.of("solbelio/easu", "solbelio/rcas", "solbelio/fxaa"),
                passes.stream().map(UpscalePathsTest::label).toList());
        // With FXAA added, RCAS writes the post target instead, and FXAA becomes the pass that
        // writes Main.
        assertTrue(passes.get(1).endsWith("| solbelio_post_a 1920x1080"), passes::toString);
        assertEquals("solbelio/fxaa | solbelio:pipeline/fxaa | Main 1920x1080", passes.get(2));
    }

    @Test
    void xs1DrawsWithItsOwnPipeline() {
        List<String> passes = render(c -> c.mode = UpscaleMode.NEAREST);
        // NEAREST is a single spatial pass on the xs1 pipeline with no sharpening pass after it.
        assertEquals(List.of("solbelio/spatial | solbelio:pipeline/xs1 | Main 1920x1080"), passes);
    }

    @Test
    void ssaaRendersLargerAndDownscales() {
        List<String> passes = render(c -> c.quality = Quality.SSAA_2X);
        // SSAA 2X renders at twice each axis of 1920x1080, and one bilinear pass scales it down
        // into Main.
        assertEquals("solbelio_scene 3840x2160", mc.gameRenderer.levelTarget);
        assertEquals(List.of("solbelio/ssaa_downscale | solbelio:pipeline/bilinear | Main 1920x1080"), passes);
    }

    @Test
    void nativeHandIsDrawnIntoMainAfterTheUpscale() {
        render(c -> c.handNative = true);
        assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);
        assertEquals("Main 1920x1080", mc.gameRenderer.handTarget);
        // Uses the whole log rather than the filtered list, because the hand pass is not a
        // Solbelio pass.
        List<String> all = RenderSystem.passLog();
        assertTrue(all.get(all.size() - 2).startsWith("solbelio/taa"), all::toString);
        // The hand pass has an empty pipeline field and writes Main after the temporal resolve.
        assertEquals("Hand |  | Main 1920x1080", all.get(all.size() - 1));
    }

    @Test
    void entityMotionRecordsOnlyTheMoverItsInterpolatedStep() {
        render(c -> {}); // XAIS 2: temporal, entity motion vectors on
        Entity still = new Entity(2, 64, 6), mover = new Entity(-2, 64, 6);
        mc.level.addEntity(still);
        mc.level.addEntity(mover);
        // The mover goes from x -2 to x -1, while the still entity keeps its position.
        mover.moveTo(-1, 64, 6, 0, 0);
        // At partial tick 0.2 the mover's interpolated x is -2 + 0.2 = -1.8, and at 0.7 in the
        // next render it is -1.3.
        mc.gameRenderer.render(new DeltaTracker(0.2f), true);
        mc.gameRenderer.render(new DeltaTracker(0.7f), true);
        List<SolbelioEntityMotion.Rec> recs = SolbelioEntityMotion.recs();
        // Only an entity that moved gets a record, so the standing one adds none.
        assertEquals(1, recs.size(), "the standing entity has no motion");
        assertEquals(-0.5f, recs.get(0).dx, 1e-4f); // previous minus current: -1.8 - -1.3
        assertEquals(0f, recs.get(0).dy, 1e-4f);
    }
}

package com.solbelio.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;


import com.mojang.blaze3d.systems.RenderSystem;
import com.solbelio.TestHost;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: the level goes into the scaled scene target and is upscaled into the main target. */
class UpscaleEngageTest {
    @TempDir static Path gameDir;

    @Test
    void levelIsDrawnIntoSceneTargetAndUpscaled() {
        // 1920 × 0.667 = 1280.64, which rounds to 1281 wide; 1080 × 0.667 = 720.36 gives 720 high.
        Minecraft mc = TestHost.startInWorld(gameDir);
        // XAIS 2 at Quality (0.667): the level is drawn at about 1280x720 into Solbelio's scene target ...
        assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);
        // ... while outside the level the game still sees its real 1920x1080 main target,
        assertEquals("Main", mc.gameRenderer.mainRenderTarget().getLabel());
        assertEquals(1920, mc.gameRenderer.mainRenderTarget().width);
        // into which the scene is upscaled: EASU, RCAS, then the temporal resolve.
        List<String> passes = RenderSystem.passLog();
        // Each log entry reads "label | pipeline | target".
        assertTrue(passes.stream().anyMatch(p -> p.startsWith("solbelio/easu | solbelio:pipeline/fsr_easu")), passes::toString);
        assertTrue(passes.stream().anyMatch(p -> p.startsWith("solbelio/rcas")), passes::toString);
        // The temporal resolve is the last pass and writes Main, so nothing Solbelio draws comes
        // after it.
        assertTrue(passes.get(passes.size() - 1).startsWith("solbelio/taa"), passes::toString);
        assertTrue(passes.get(passes.size() - 1).endsWith("Main 1920x1080"), passes::toString);
    }
}

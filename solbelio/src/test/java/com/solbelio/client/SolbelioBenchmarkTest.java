/*
 * Starts a fresh install, joins a world, and drives ticks and frames in real time until the saved
 * config reports the benchmark as done. It then checks that this took between 6 and 9 seconds and
 * that the saved frame-rate target matches the frame rate the loop produced.
 */
package com.solbelio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: the first-run auto-benchmark on the first world join of a fresh install. */
class SolbelioBenchmarkTest {
    @TempDir static Path gameDir;

    @Test
    void freshInstallBenchmarksFirstJoinAndSavesTargetFps() throws Exception {
        Minecraft mc = TestHost.start(gameDir);
        Path file = gameDir.resolve("config/solbelio.json");
        // Right after start, the file already exists with `benchmarked` false.
        assertFalse(json(file).get("benchmarked").getAsBoolean(), "the pre-launch load keeps a fresh install unbenchmarked");

        // In real time: 20 ticks/s and a frame every 10 ms (100 FPS), until the result is saved or 12 s have passed.
        mc.joinWorld();
        // Deadline of 12 s; the loop ends sooner once the in-memory flag turns true.
        long start = System.nanoTime(), deadline = start + 12_000_000_000L, nextTick = start, nextFrame = start;
        long now;
        while ((now = System.nanoTime()) < deadline && !SolbelioConfig.get().benchmarked) {
            if (now >= nextTick) { mc.tick(); nextTick += 50_000_000L; }
            // Both schedules advance from themselves, not from `now`, so a late pass catches up
            // and the averages stay at 20 ticks and 100 frames a second.
            if (now >= nextFrame) { mc.renderFrame(true); nextFrame += 10_000_000L; }
            Thread.sleep(1);
        }
        double seconds = (System.nanoTime() - start) / 1e9;
        JsonObject saved = json(file);
        assertTrue(saved.get("benchmarked").getAsBoolean(), "benchmark finished and was saved");
        // 6 s is the warm-up plus the measuring time, and 9 s leaves 3 s of slack for saving and
        // scheduling.
        assertTrue(seconds >= 6.0 && seconds < 9.0, "2 s warm-up + 4 s measuring, took " + seconds + " s");
        // ~100 measured FPS falls in the 90..129 band: target 120.
        assertEquals("FPS120", saved.get("targetFps").getAsString());
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}

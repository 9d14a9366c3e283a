/*
 * Runs a one-time FPS benchmark from the client tick. The first tick with a player and level
 * starts a 2-second warm-up, then 4 seconds of per-tick FPS samples are averaged. applyResult then
 * writes a fixed upscaler setup and a target-FPS preset. Progress lives in static fields, so a run
 * that pauses keeps its phase and start time. Once config.benchmarked is saved as true, every
 * later call returns at once, across sessions too.
 */
package com.solbelio.client;

import com.solbelio.Solbelio;
import com.solbelio.client.gui.SolbelioOptions;
import com.solbelio.client.hud.SolbelioHud;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;

/**
 * One-time automatic benchmark on first world load: after a warm-up, measure
 * raw FPS for a fixed window, then auto-configure XAIS 2 / Quality with frame
 * generation off and pick a target FPS preset from the measured average.
 * Results are saved and never repeated.
 */
public final class SolbelioBenchmark {
    private SolbelioBenchmark() {}

    private enum Phase { IDLE, WARMUP, MEASURE, DONE }

    private static Phase phase = Phase.IDLE;
    private static long phaseStartNs;
    private static double fpsSum;
    private static int fpsCount;

    private static final long WARMUP_NS  = 2_000_000_000L; // settle before measuring
    private static final long MEASURE_NS = 4_000_000_000L; // the measured window

    public static void tick(Minecraft mc) {
        SolbelioConfig cfg = SolbelioConfig.get();
        if (cfg.benchmarked || phase == Phase.DONE) return;
        // While no player or level is present, the phase stays put but the clock keeps running, so
        // time spent outside a world counts toward the current window.
        if (mc.player == null || mc.level == null) return;
        long now = System.nanoTime();

        switch (phase) {
            case IDLE -> {
                phase = Phase.WARMUP;
                phaseStartNs = now;
                fpsSum = 0;
                fpsCount = 0;
                cfg.benchmarkActive = true;
                SolbelioHud.showToast("Solbelio", "Benchmarking…");
                Solbelio.LOGGER.info("[Solbelio] First-run auto-benchmark started");
            }
            case WARMUP -> {
                if (now - phaseStartNs >= WARMUP_NS) {
                    phase = Phase.MEASURE;
                    phaseStartNs = now;
                }
            }
            case MEASURE -> {
                int fps = mc.getFps();
                // Zero readings are skipped; if no reading was valid, the average falls back to
                // 60.0, which selects FPS90.
                if (fps > 0) {
                    fpsSum += fps;
                    fpsCount++;
                }
                if (now - phaseStartNs >= MEASURE_NS) {
                    double avg = fpsCount > 0 ? fpsSum / fpsCount : 60.0;
                    applyResult(cfg, avg);
                    cfg.benchmarkActive = false;
                    cfg.benchmarked = true;
                    cfg.save();
                    phase = Phase.DONE;
                }
            }
            default -> {}
        }
    }

    /**
     * Thresholds are checked from the top down, for example avg 95 fails the 130 test and passes
     * the 90 test, so it gets FPS120; avg 59.9 falls through to FPS60.
     */
    private static void applyResult(SolbelioConfig cfg, double avg) {
        cfg.enabled = true;
        cfg.mode = SolbelioConfig.UpscaleMode.XAIS2_ULTRA;
        cfg.quality = SolbelioConfig.Quality.QUALITY;
        cfg.motionAdaptive = false;
        cfg.lowLatency = false;
        cfg.fgFactor = 1;
        // Pick the target FPS preset from the measured average.
        if (avg >= 130) cfg.targetFps = SolbelioConfig.TargetFps.FPS144;
        else if (avg >= 90) cfg.targetFps = SolbelioConfig.TargetFps.FPS120;
        else if (avg >= 60) cfg.targetFps = SolbelioConfig.TargetFps.FPS90;
        else cfg.targetFps = SolbelioConfig.TargetFps.FPS60;
        // This save stores the chosen settings; tick saves again after it sets benchmarkActive and
        // benchmarked.
        cfg.save();
        SolbelioHud.showToast("Solbelio", "Ready: " + SolbelioOptions.upscalerLabel(cfg)
                + " · Quality  (" + Math.round(avg) + " fps)");
        Solbelio.LOGGER.info("[Solbelio] Auto-benchmark: {} raw fps -> XAIS 2 Quality, target {} fps",
                Math.round(avg), cfg.targetFps.value);
    }
}

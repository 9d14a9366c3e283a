package com.solbelio.client;

import com.solbelio.Solbelio;
import com.solbelio.client.gui.SolbelioOptions;
import com.solbelio.client.hud.SolbelioHud;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;

/**
 * One-shot, in-game auto-benchmark that runs on the very first world the player
 * enters. Goal: pick a sensible default upscaler / quality / frame target for
 * THIS machine, so a fresh install feels right without the player opening the
 * settings menu.
 *
 * <ol>
 *   <li>{@link Phase#WARMUP}: let the world settle. No sampling.</li>
 *   <li>{@link Phase#MEASURE}: average {@code client.getFps()} over a fixed
 *       window.</li>
 *   <li>Pick the target fps from that average and commit a single default
 *       (XS1 / Balanced) to {@link SolbelioConfig}, save, and toast-notify.</li>
 * </ol>
 *
 * <p>It runs at most once (guarded by {@link SolbelioConfig#benchmarked}).
 */
public final class SolbelioBenchmark {

    private SolbelioBenchmark() {}

    private enum Phase { IDLE, WARMUP, MEASURE, DONE }

    /**
     * The phase lives only in memory. If the game closes mid-run, the next launch benchmarks
     * again, because benchmarked is set and saved only at the end.
     */
    private static Phase phase = Phase.IDLE;
    private static long phaseStartNs;

    private static double fpsSum;
    private static int fpsCount;

    private static final long WARMUP_NS  = 2_000_000_000L; // 2 s of settling
    private static final long MEASURE_NS = 4_000_000_000L; // 4 s of sampling

    public static void tick(Minecraft mc) {
        SolbelioConfig cfg = SolbelioConfig.get();
        if (cfg.benchmarked || phase == Phase.DONE) return;
        // Ticks outside a world do nothing, but the phase clock is wall time, so time spent in
        // menus still counts toward WARMUP and MEASURE.
        if (mc.player == null || mc.level == null) return;

        long now = System.nanoTime();
        switch (phase) {
            case IDLE -> {
                // First world entry on a never-benchmarked install → go.
                phase = Phase.WARMUP;
                phaseStartNs = now;
                fpsSum = 0;
                fpsCount = 0;
                // Set in memory only. It is saved as false together with benchmarked once
                // measuring ends.
                cfg.benchmarkActive = true; // flags the benchmark as running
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
                // Zero readings are skipped so they do not drag the average down.
                if (fps > 0) {
                    fpsSum += fps;
                    fpsCount++;
                }
                if (now - phaseStartNs >= MEASURE_NS) {
                    // With no usable sample, the average falls back to 60, which maps to the FPS90
                    // target.
                    double avg = fpsCount > 0 ? fpsSum / fpsCount : 60.0;
                    applyResult(cfg, avg);
                    cfg.benchmarkActive = false;
                    cfg.benchmarked = true;
                    cfg.save();
                    phase = Phase.DONE;
                }
            }
            default -> { /* DONE — won't reach */ }
        }
    }

    /** Commit the default from one measurement: Solbelio at Balanced,
     *  target set from the measured fps. */
    private static void applyResult(SolbelioConfig cfg, double avg) {
        // This overwrites any mode, quality and target the player had chosen. The thresholds are
        // inclusive lower bounds: 95 fps gives FPS120, exactly 130 gives FPS144, and 59.9 gives
        // FPS60.
        cfg.enabled = true;
        cfg.mode = SolbelioConfig.UpscaleMode.NEAREST;
        cfg.quality = SolbelioConfig.Quality.BALANCED;
        cfg.motionAdaptive = false;
        cfg.lowLatency = false;
        cfg.fgFactor = 1;

        // Pick a target the machine can sustain.
        if (avg >= 130) cfg.targetFps = SolbelioConfig.TargetFps.FPS144;
        else if (avg >= 90) cfg.targetFps = SolbelioConfig.TargetFps.FPS120;
        else if (avg >= 60) cfg.targetFps = SolbelioConfig.TargetFps.FPS90;
        else cfg.targetFps = SolbelioConfig.TargetFps.FPS60;

        cfg.save();
        SolbelioHud.showToast("Solbelio",
                "Ready: " + SolbelioOptions.upscalerLabel(cfg) + " · Balanced  ("
                        + Math.round(avg) + " fps)");
        Solbelio.LOGGER.info("[Solbelio] Auto-benchmark: {} raw fps -> XS1 Balanced, target {} fps",
                Math.round(avg), cfg.targetFps.value);
    }
}

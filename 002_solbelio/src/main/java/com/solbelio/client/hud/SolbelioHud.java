package com.solbelio.client.hud;

import com.solbelio.client.render.SolbelioRenderer;
import com.solbelio.config.SolbelioConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * HUD: live FPS readout panel (top-left) + transient toast pop-ups (top-center).
 *
 * <p>Three small systems, one panel:
 * <ul>
 *   <li><b>Smoothed FPS readout</b> — a time-based low-pass on the frame rate keeps the number
 *       steady.</li>
 *   <li><b>Performance color</b> — smooth red→amber→green across fps.</li>
 *   <li><b>FPS history sparkline</b> — ~2.5 s of recent fps drawn as a mini bar graph under the
 *       number.</li>
 * </ul>
 * Toasts fade in / hold / fade out with quadratic easing and slide a few pixels while fading.
 * The FPS panel anchors top-left and is suppressed when F3 is open so it can't stack inside the
 * debug overlay.
 *
 * <p>Callers push notifications with {@link #showToast(String, String)}.
 */
public final class SolbelioHud implements HudElement {

    // Palette — one accent family so the panel reads as Solbelio, not a debug dump.
    private static final int DIM = 0xFFAFAFAF;        // secondary labels
    private static final int PANEL_BG = 0x66000000;   // soft scrim, leaves world visible
    private static final int PERF_HI = 0xFF67E08A;    // >= 60 fps — green
    private static final int PERF_MID = 0xFFF0CE4A;   // 30–60     — amber
    private static final int PERF_LO = 0xFFF06050;    // < 30      — red

    // ── FPS smoothing (time-based EMA) ──────────────────────────────────────────────────────────
    private static final int SAMPLES = 56;             // sparkline history length
    private static final float[] history = new float[SAMPLES];
    private static float displayedFps = 60f;
    private static long lastFrameNs = 0;
    private static long lastSampleNs = 0;
    private static final float SMOOTH_TAU_S = 0.30f;   // EMA time constant
    private static final float GAP_S = 0.25f;          // > this between renders = world / input paused, don't count

    // ── 1% low: rolling frame-time ring ─────────────────────────────────────────────────────────
    private static final int FT_SAMPLES = 240;         // rolling frame-time ring (~4 s @ 60)
    private static final float[] frameMs = new float[FT_SAMPLES];
    private static int ftCount = 0;
    private static int ftHead = 0;

    // ── Toast state (static so callers from anywhere can push a message) ───────────────────────
    private static String toastTitle = null;
    private static String toastSub = null;
    private static long toastStartNs = 0;
    // Animation curve: 170 ms quadratic fade-in, 1.5 s hold, 340 ms quadratic fade-out (+ slide).
    private static final long TOAST_IN_MS = 170;
    private static final long TOAST_HOLD_MS = 1500;
    private static final long TOAST_OUT_MS = 340;
    private static final long TOAST_TOTAL_MS = TOAST_IN_MS + TOAST_HOLD_MS + TOAST_OUT_MS;

    /** Pop a transient toast (title + optional smaller subtitle line). */
    public static void showToast(String title, String subtitle) {
        // A second call replaces the showing toast and restarts its animation from the start.
        toastTitle = title;
        toastSub = subtitle;
        toastStartNs = System.nanoTime();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null) return;
        Font font = mc.font;

        long now = System.nanoTime();
        // instantaneous frame rate; frames after a long gap (pause, alt-tab) are skipped so they
        // can't drag the EMA down
        long prevNs = lastFrameNs;
        lastFrameNs = now;
        if (prevNs != 0) {
            float dt = (now - prevNs) / 1_000_000_000f;
            // The lower bound keeps 1/dt at or below 10 000 fps, so near-zero intervals can't
            // spike the average.
            if (dt > 1e-4f && dt < GAP_S) {
                float instant = 1f / dt;
                // exponential moving average: alpha scales with real time so behavior is frame-rate independent
                float alpha = Math.min(1f, dt / SMOOTH_TAU_S);
                displayedFps += (instant - displayedFps) * alpha;
                // real frame time — drives the 1% low
                frameMs[ftHead] = dt * 1000f;
                // The write position wraps around, and ftCount stops growing at FT_SAMPLES once
                // the ring is full.
                ftHead = (ftHead + 1) % FT_SAMPLES;
                if (ftCount < FT_SAMPLES) ftCount++;
            }
        }

        SolbelioConfig cfg = SolbelioConfig.get();
        // headline fps: during frame gen it is derived from the renderer's real cycle time,
        // otherwise it is the smoothed presented fps.
        boolean fg = cfg.isFrameGenActive();
        float headlineFps = fg
                ? 1000f / Math.max(0.1f, SolbelioRenderer.realCycleMs())
                : displayedFps;
        // capture a plotted sample only on a ~45 ms real-time grid (not per frame), so the graph
        // advances at its own steady cadence (~2.5 s across) regardless of frame rate.
        if (now - lastSampleNs > 45_000_000L) {
            lastSampleNs = now;
            // Shifts everything one slot left so the newest sample lands at the right edge. Slots
            // never filled stay 0.
            System.arraycopy(history, 1, history, 0, SAMPLES - 1);
            history[SAMPLES - 1] = headlineFps;
        }

        // hidden while the F3 debug screen is open
        boolean debugOpen = mc.getDebugOverlay() != null && mc.getDebugOverlay().showDebugScreen();
        // Sampling above still runs while the panel is hidden, so the graph is current when it
        // reappears.
        if (cfg.showOverlay && !debugOpen) drawFpsPill(graphics, font, fg, headlineFps);

        drawToast(graphics, font, now);
    }

    // ── FPS readout pill: number (perf-colored) + " FPS" + sparkline ───────────────────────────
    private void drawFpsPill(GuiGraphicsExtractor graphics, Font font, boolean fg, float headlineFps) {
        SolbelioConfig cfg = SolbelioConfig.get();
        int fps = Math.round(headlineFps);
        String num = Integer.toString(fps);
        int perf = perfColor(headlineFps);

        // Extra lines: with frame gen on, the presented fps × multiplier; with the detailed readout
        // on, the 1% low and internal → output resolution.
        boolean detailed = cfg.overlayDetailed;
        List<String> extras = new ArrayList<>();
        List<Integer> extraCols = new ArrayList<>();
        // With frame gen on, the headline comes from cycle time, while this line shows the
        // smoothed presented fps.
        if (fg) { extras.add("→ " + Math.round(displayedFps) + " ×" + cfg.frameGenFactor()); extraCols.add(PERF_HI); }
        if (detailed) { extras.add("1% low " + Math.round(onePercentLow())); extraCols.add(DIM);
            int iw = SolbelioRenderer.internalWidth(), ih = SolbelioRenderer.internalHeight();
            int ow = SolbelioRenderer.outputWidth(), oh = SolbelioRenderer.outputHeight();
            if (iw > 0 && ow > 0) { extras.add(iw + "x" + ih + " → " + ow + "x" + oh); extraCols.add(DIM); } }

        int x = 6, y = 6, w = SAMPLES, h = 12;
        int lineH = 9;
        int numW = font.width(num), labelW = font.width(" FPS");
        // Width never drops below SAMPLES, since the sparkline draws one pixel column per sample.
        int contentW = Math.max(numW + labelW, w);
        for (String e : extras) contentW = Math.max(contentW, font.width(e));
        int padX = 4, padY = 3;
        int panelW = contentW + padX * 2;
        // Height is the headline line, one line per extra, a 2 px gap, then the graph. The
        // baseline rail sits inside the bottom padding.
        int panelH = padY * 2 + lineH + extras.size() * lineH + 2 + h;
        graphics.fill(x, y, x + panelW, y + panelH, PANEL_BG);

        // perf-colored number, then a dim "FPS" unit so it reads instantly
        int tx = x + padX, ty = y + padY;
        graphics.text(font, num, tx, ty, perf, true);
        graphics.text(font, " FPS", tx + numW, ty, DIM, true);
        ty += lineH;
        for (int i = 0; i < extras.size(); i++) {
            graphics.text(font, extras.get(i), tx, ty, extraCols.get(i), true);
            ty += lineH;
        }

        // ── sparkline: one 1px bar per history sample, newest at the right edge ───────────────
        int gx = x + padX, gyBottom = y + panelH - padY;
        // scale to the largest visible sample, never below 60
        float max = 60f;
        // The floor of 60 keeps a steady low frame rate from filling the graph to the top.
        for (float v : history) if (v > max) max = v;
        max *= 1.12f; // headroom so the peak isn't glued to the top rail
        for (int i = 0; i < SAMPLES; i++) {
            float v = history[i];
            // Zero slots are the unfilled start of history, so no bar is drawn for them.
            if (v <= 0f) continue;
            // Because max has 12% headroom, the tallest bar is about 0.89 × h. For example, v = 60
            // with max 67.2 gives round(10.7) = 11 px. Any non-zero sample gets at least 1 px.
            int bh = Math.max(1, Math.round(Math.min(1f, v / max) * h));
            int bx = gx + i;
            // fade older samples so the newest reads brightest
            float age = i / (float) (SAMPLES - 1);
            // Alpha runs from 0.35 for the oldest sample to 0.90 for the newest.
            int col = withAlpha(perfColor(v), 0.35f + 0.55f * age);
            graphics.fill(bx, gyBottom - bh, bx + 1, gyBottom, col);
        }
        // baseline rail
        graphics.fill(gx, gyBottom, gx + w, gyBottom + 1, 0x40FFFFFF);
    }

    /**
     * FPS at the 99th-percentile frame time of the frame-time ring (the "1% low"). Falls back to
     * the smoothed fps until at least 20 frames have been recorded.
     */
    private static float onePercentLow() {
        int n = ftCount;
        if (n < 20) return displayedFps; // not enough data — fall back to the smoothed fps
        float[] sorted = new float[n];
        // Before the ring wraps, only slots 0..n-1 have been written, because ftHead starts at 0.
        // Once full, n covers the whole ring, so the wrap position doesn't matter after sorting.
        System.arraycopy(frameMs, 0, sorted, 0, n);
        Arrays.sort(sorted);
        // p99 frame time = the 99th-percentile slow frame; its fps = the 1% low
        int idx = Math.min(n - 1, (int) Math.ceil(n * 0.99f) - 1);
        float ms = sorted[idx];
        // Guards the division when the recorded frame times are effectively zero.
        return ms > 0.01f ? 1000f / ms : displayedFps;
    }

    // ── toast: fade-in/hold/fade-out with quadratic easing + a small slide ─────────────────────
    private void drawToast(GuiGraphicsExtractor graphics, Font font, long now) {
        if (toastTitle == null) return;
        long elapsed = (now - toastStartNs) / 1_000_000L;
        // Clearing the title ends the toast, so later frames return at the first check.
        if (elapsed < 0 || elapsed > TOAST_TOTAL_MS) { toastTitle = null; return; }

        float a;            // opacity 0..1
        if (elapsed < TOAST_IN_MS) {
            float t = elapsed / (float) TOAST_IN_MS;
            a = 1f - (1f - t) * (1f - t); // ease-out quad — appears crisp, never lingers
        } else if (elapsed < TOAST_IN_MS + TOAST_HOLD_MS) {
            a = 1f;
        } else {
            float t = (elapsed - TOAST_IN_MS - TOAST_HOLD_MS) / (float) TOAST_OUT_MS;
            a = 1f - t * t; // ease-in quad — gentle exit
        }
        // Skips roughly the first 2.5 ms of fade-in and the last 5 ms of fade-out.
        if (a < 0.03f) return; // fully faded — skip the draw

        boolean hasSub = toastSub != null && !toastSub.isEmpty();
        int cx = graphics.guiWidth() / 2;
        // offset upward in proportion to transparency, on entry and exit alike
        int slide = Math.round((1f - a) * 8f);
        // 12% down the screen, but never closer than 8 px to the top.
        int top = Math.max(8, (int) (graphics.guiHeight() * 0.12f)) - slide;

        int titleW = font.width(toastTitle);
        int subW = hasSub ? font.width(toastSub) : 0;
        int innerW = Math.max(titleW, subW);
        int padX = 8, padY = 5;
        int lineGap = hasSub ? 11 : 0;
        int boxW = innerW + padX * 2;
        // 9 is one text line, the same as lineH in the FPS panel.
        int boxH = 9 + lineGap + padY * 2;
        int left = cx - boxW / 2;

        // panel (scrim + a 2px left accent bar in the mod's accent so it reads as a custom HUD)
        graphics.fill(left, top, left + boxW, top + boxH, withAlpha(0xE0121417, a));
        graphics.fill(left, top, left + 2, top + boxH, withAlpha(0xFF55E0C0, a));
        int ty = top + padY;
        graphics.centeredText(font, toastTitle, cx, ty, withAlpha(0xFFFFFFFF, a));
        if (hasSub) graphics.centeredText(font, toastSub, cx, ty + 11, withAlpha(0xFF9FE8D8, a));
    }

    // ── helpers ────────────────────────────────────────────────────────────────────────────────

    /**
     * Smooth performance color across fps: green at >=60, red at <=12, amber in the middle. Each
     * segment lerps between anchor colors so the readout shifts continuously instead of stepping.
     */
    private static int perfColor(float fps) {
        if (fps >= 60f) return PERF_HI;
        // At 45 fps the color sits halfway between amber and green.
        if (fps >= 30f) return lerpColor(PERF_MID, PERF_HI, (fps - 30f) / 30f);
        // Anything at or below 12 fps is pure red. At 21 fps the color sits halfway between red
        // and amber.
        return lerpColor(PERF_LO, PERF_MID, Math.max(0f, (fps - 12f) / 18f));
    }

    /** Linear blend between two ARGB colors. */
    private static int lerpColor(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int a = lerpByte(c1 >>> 24, c2 >>> 24, t);
        int r = lerpByte((c1 >> 16) & 0xFF, (c2 >> 16) & 0xFF, t);
        int g = lerpByte((c1 >> 8) & 0xFF, (c2 >> 8) & 0xFF, t);
        int b = lerpByte(c1 & 0xFF, c2 & 0xFF, t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int lerpByte(int x, int y, float t) {
        // The mask keeps each channel within 0..255 so the shifts in lerpColor can't bleed into
        // neighbouring channels.
        return Math.round(x + (y - x) * t) & 0xFF;
    }

    /** Multiply the alpha channel of an ARGB color, preserving its RGB. */
    private static int withAlpha(int argb, float a) {
        int base = (argb >>> 24) & 0xFF;
        // Scales the color's own alpha. For example, 0xE0 at a = 0.5 gives 112.
        int alpha = Math.round(base * Math.max(0f, Math.min(1f, a))) & 0xFF;
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }
}

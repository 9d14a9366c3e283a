package com.solbelio.client.hud;

import com.solbelio.client.gui.PGfx;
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
 * The diagnostic HUD, drawn as a {@link HudElement} layer: a live FPS pill with a
 * history bar graph, an optional detail panel (1% low, internal→output resolution),
 * the base→generated readout while frame generation is active, plus transient
 * toasts for one-shot actions.
 */
public final class SolbelioHud implements HudElement {
    /* ---- perf palette (ARGB) ----------------------------------------------------- */
    private static final int DIM        = 0xFFAFAFAF;
    private static final int PANEL_BG   = 0x66000000;

    private static final int PERF_HI    = 0xFF67E08A; // >= 60
    private static final int PERF_MID   = 0xFFF0CE4A; // 30-59
    private static final int PERF_LO    = 0xFFF06050; // <30

    /* ---- history: sampled bar graph ---------------------------------------------- */
    private static final int SAMPLES = 56;
    private static final float[] history = new float[SAMPLES];

    private static float displayedFps = 60f;
    private static long lastFrameNs = 0L;
    private static long lastSampleNs = 0L;
    private static final float SMOOTH_TAU_S = 0.30f;
    private static final float GAP_S = 0.25f; // render gap treated as a hitch

    /* ---- frame-time window, for the 1% low ---------------------------------------
     * Recent frame times (ms) in a ring; the reported 1% low is the 99th-percentile
     * frame time converted back to FPS. */
    private static final int FT_SAMPLES = 240;
    private static final float[] frameMs = new float[FT_SAMPLES];
    private static int ftCount = 0;
    private static int ftHead = 0;

    /* ---- transient toast ---------------------------------------------------------- */
    private static String toastTitle = null;
    private static String toastSub = null;
    private static long toastStartNs = 0L;
    private static final long TOAST_IN_MS    = 170;
    private static final long TOAST_HOLD_MS  = 1500;
    private static final long TOAST_OUT_MS   = 340;

    private static final long TOAST_TOTAL_MS = TOAST_IN_MS + TOAST_HOLD_MS + TOAST_OUT_MS;

    /** Show a transient notification with an optional subtitle. */
    public static void showToast(String title, String subtitle) {
        toastTitle = title;
        toastSub = subtitle;
        toastStartNs = System.nanoTime();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        draw(new PGfx(g));
    }

    private void draw(PGfx g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null) return;

        final Font font = mc.font;
        long now = System.nanoTime();

        /* ---- smoothed FPS (always tracked) ------- */
        long prevNs = lastFrameNs;
        lastFrameNs = now;
        if (prevNs != 0) {
            float dt = (now - prevNs) / 1_000_000_000f;
            // Frames of 0.25 s or longer (pauses, loading) and near-zero deltas are left out of
            // both the smoothing and the 1% window, so one stall doesn't drag the readings.
            if (dt > 0.0001f && dt < GAP_S) {
                float instant = 1f / dt;
                // Time-based exponential smoothing: at 60 FPS dt is about 0.0167 s, so each frame
                // closes about 5.6% of the gap. A delta of 0.30 s or more would jump straight to
                // the instant rate.
                displayedFps += (instant - displayedFps) * Math.min(1f, dt / SMOOTH_TAU_S);
                frameMs[ftHead] = dt * 1000f;
                ftHead = (ftHead + 1) % FT_SAMPLES;
                if (ftCount < FT_SAMPLES) ftCount++;
            }
        }
        final SolbelioConfig cfg = SolbelioConfig.get();

        /* Under frame generation the pill shows the real render cycle rate; otherwise
         * the smoothed displayed rate. */
        boolean fg = cfg.isFrameGenActive();
        // The cycle time is floored at 0.1 ms, which caps the headline at 10000 and avoids
        // dividing by zero.
        float headlineFps = fg ? 1000f / Math.max(0.1f, SolbelioRenderer.realCycleMs()) : displayedFps;

        // One history sample every 45 ms.
        if (now - lastSampleNs > 45_000_000L) {
            lastSampleNs = now;
            // The array shifts left, so index 0 is the oldest sample and the last index the
            // newest. Slots stay 0 until filled, and those are skipped when drawing.
            System.arraycopy(history, 1, history, 0, SAMPLES - 1);
            history[SAMPLES - 1] = headlineFps;
        }

        /* Only the FPS pill yields to the F3 debug screen; toasts still show. */
        final boolean debugOpen = mc.getDebugOverlay() != null
                && mc.getDebugOverlay().showDebugScreen();

        /* ---- FPS pill + detail panel + graph (suppressed by the overlay toggle, and
         * while the F3 screen is up) ------- */
        if (cfg.showOverlay && !debugOpen) drawFpsPill(g, font, fg, headlineFps);
        /* ---- transient toast ---------------------------------------------------------- */
        drawToast(g, font, now);
    }

    private void drawFpsPill(PGfx g, Font font, boolean fg, float headlineFps) {
        SolbelioConfig cfg = SolbelioConfig.get();
        int fps = Math.round(headlineFps);
        String num = Integer.toString(fps);
        int perf = perfColor(headlineFps);

        boolean detailed = cfg.overlayDetailed;
        List<String> extras = new ArrayList<>();
        List<Integer> extraCols = new ArrayList<>();
        // displayedFps counts HUD draws, so under frame generation it is the generated rate, shown
        // beside the factor.
        if (fg) { extras.add("→ " + Math.round(displayedFps) + " ×" + cfg.frameGenFactor());
                  extraCols.add(PERF_HI); } // the generated rate, always green

        if (detailed) {
            extras.add("1% low " + Math.round(onePercentLow()));
            extraCols.add(DIM);
            /* Internal → output resolution. */
            int iw = SolbelioRenderer.internalWidth(), ih = SolbelioRenderer.internalHeight();
            int ow = SolbelioRenderer.outputWidth(), oh = SolbelioRenderer.outputHeight();
            if (iw > 0 && ow > 0) {
                extras.add(iw + "x" + ih + " → " + ow + "x" + oh);
                extraCols.add(DIM);
            }
        }

        final int x = 6, y = 6, graphW = SAMPLES, graphH = 12, lineH = 9;
        int numW = font.width(num), labelW = font.width(" FPS");
        // The width is never below the graph, which uses 1 px per sample.
        int contentW = Math.max(numW + labelW, graphW);
        for (String e : extras) contentW = Math.max(contentW, font.width(e));
        int padX = 4, padY = 3;
        int panelW = contentW + padX * 2;
        // Padding, the headline row, one row per extra, a 2 px gap, then the graph.
        int panelH = padY * 2 + lineH + extras.size() * lineH + 2 + graphH;

        g.fill(x, y, x + panelW, y + panelH, PANEL_BG);

        int tx = x + padX, ty = y + padY;
        g.text(font, num, tx, ty, perf, true);
        g.text(font, " FPS", tx + numW, ty, DIM, true);
        ty += lineH;
        for (int i = 0; i < extras.size(); i++) {
            g.text(font, extras.get(i), tx, ty, extraCols.get(i), true);
            ty += lineH;
        }

        /* Bar graph: per-column bars rising from a baseline, scaled to this history's
         * own peak (floor 60), recent columns brighter. */
        int gx = x + padX;
        int gyBottom = y + panelH - padY;
        float max = 60f;
        for (float v : history) if (v > max) max = v;
        // 12% headroom: with a peak of 100 the scale is 112, and that bar is round(100 / 112 * 12)
        // = 11 px of 12.
        max *= 1.12f;
        for (int i = 0; i < SAMPLES; i++) {
            float v = history[i];
            if (v <= 0f) continue;
            // Any positive sample gets at least a 1 px bar.
            int h = Math.max(1, Math.round(Math.min(1f, v / max) * graphH));
            int bx = gx + i;
            float age = i / (float) (SAMPLES - 1); // 0 oldest → 1 newest
            int col = withAlpha(perfColor(v), 0.35f + 0.55f * age);
            g.fill(bx, gyBottom - h, bx + 1, gyBottom, col);
        }
        g.fill(gx, gyBottom, gx + graphW, gyBottom + 1, 0x40FFFFFF); // baseline
    }

    /** FPS at the 99th-percentile frame time of recent frames (see FT_SAMPLES). */
    private static float onePercentLow() {
        int n = ftCount;
        // With fewer than 20 frames the percentile would just be the worst frame, so the smoothed
        // rate is shown instead.
        if (n < 20) return displayedFps; // not enough frames yet
        float[] sorted = new float[n];
        // Until the ring wraps, slots 0..n-1 are exactly the filled ones; after that n covers the
        // whole array. Order doesn't matter because the copy is sorted.
        System.arraycopy(frameMs, 0, sorted, 0, n);
        Arrays.sort(sorted); // ascending: worst frames last
        // At 240 samples this is ceil(237.6) - 1 = 237, leaving the 3 slowest frames above it. At
        // 20 samples it is index 19, the single worst frame. The min keeps float rounding inside
        // the array.
        int idx = Math.min(n - 1, (int) Math.ceil(n * 0.99f) - 1);
        float ms = sorted[idx]; // the worst ~1% boundary
        return ms > 0.01f ? 1000f / ms : displayedFps;
    }

    private void drawToast(PGfx g, Font font, long now) {
        if (toastTitle == null) return;
        long elapsed = (now - toastStartNs) / 1_000_000L;
        // A finished or out-of-order timestamp clears the title, so later draws return at the null
        // check.
        if (elapsed < 0 || elapsed > TOAST_TOTAL_MS) { toastTitle = null; return; }

        float alpha;
        if (elapsed < TOAST_IN_MS) {
            float t = elapsed / (float) TOAST_IN_MS;
            // t = 0.5 gives alpha 0.75, a fast rise that slows at the end.
            alpha = 1f - (1f - t) * (1f - t); // ease-out
        } else if (elapsed < TOAST_IN_MS + TOAST_HOLD_MS) {
            alpha = 1f;
        } else {
            float t = (elapsed - TOAST_IN_MS - TOAST_HOLD_MS) / (float) TOAST_OUT_MS;
            // t = 0.5 gives alpha 0.75, falling to 0 at the end of the fade.
            alpha = 1f - t * t; // ease-in
        }
        if (alpha < 0.03f) return;
        boolean hasSub = toastSub != null && !toastSub.isEmpty();
        int cx = g.guiWidth() / 2;
        // At low alpha the box sits up to 8 px above its resting position.
        int slide = Math.round((1f - alpha) * 8f); // slide up into place
        // Rests at 12% of the GUI height, never closer than 8 px to the top.
        int baseY = Math.max(8, (int) (g.guiHeight() * 0.12f)) - slide;

        int titleW = font.width(toastTitle), subW = hasSub ? font.width(toastSub) : 0;
        int innerW = Math.max(titleW, subW);
        int padX = 8, padY = 5;
        int lineGap = hasSub ? 11 : 0;
        // 9 px fits one text line; a subtitle adds an 11 px line step.
        int boxW = innerW + padX * 2, boxH = 9 + lineGap + padY * 2;
        int left = cx - boxW / 2;

        g.fill(left, baseY, left + boxW, baseY + boxH, withAlpha(0xE0121417, alpha));
        g.fill(left, baseY, left + 2, baseY + boxH, withAlpha(0xFF55E0C0, alpha)); // accent spine

        int ty = baseY + padY;
        g.centeredText(font, toastTitle, cx, ty, withAlpha(0xFFFFFFFF, alpha));
        if (hasSub) g.centeredText(font, toastSub, cx, ty + 11, withAlpha(0xFF9FE8D8, alpha));
    }

    // ---- perf color helpers ------------------------------------------------------------------

    private static int perfColor(float fps) {
        if (fps >= 60f) return PERF_HI;
        // 30 maps to PERF_MID and 60 to PERF_HI, so 45 is the midpoint. Below 30 the blend runs
        // from PERF_LO at 12 or less up to PERF_MID.
        if (fps >= 30f) return lerpColor(PERF_MID, PERF_HI, (fps - 30f) / 30f);
        return lerpColor(PERF_LO, PERF_MID, Math.max(0f, (fps - 12f) / 18f));
    }

    private static int lerpColor(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // The unsigned shift keeps alpha from sign-extending.
        int A = lerpByte(a >>> 24, b >>> 24, t), R = lerpByte((a >> 16) & 0xFF, (b >> 16) & 0xFF, t);
        int G = lerpByte((a >> 8) & 0xFF, (b >> 8) & 0xFF, t), B = lerpByte(a & 0xFF, b & 0xFF, t);
        return (A << 24) | (R << 16) | (G << 8) | B;
    }

    private static int lerpByte(int a, int b, float t) {
        return Math.round(a + (b - a) * t) & 0xFF;
    }

    /** Scale a color's alpha (for fade-in/out), keeping its RGB. */
    private static int withAlpha(int argb, float a) {
        int base = (argb >>> 24) & 0xFF;
        // Scales the existing alpha: 0xE0 (224) at 0.5 becomes 112.
        int al = Math.round(base * Math.max(0f, Math.min(1f, a))) & 0xFF;
        return (al << 24) | (argb & 0x00FFFFFF);
    }
}

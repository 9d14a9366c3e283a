/*
 * Wraps one GuiGraphicsExtractor so GUI code draws through a single narrow type. Its only state is
 * that reference, and coordinates, colors and flags pass through unchanged, so callers follow the
 * extractor's own conventions. The HUD builds a fresh wrapper around each extractor it receives.
 */
package com.solbelio.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Thin adapter over {@link GuiGraphicsExtractor} exposing the draw calls the GUI
 * code uses. Every method forwards directly to the wrapped extractor, including
 * {@link #enableScissor}/{@link #disableScissor}.
 */
public final class PGfx {
    /**
     * Public so callers can reach extractor calls not wrapped here; final, so one wrapper always
     * draws to the same extractor.
     */
    public final GuiGraphicsExtractor g;

    /**
     * No null check: a null extractor only fails on the first forwarded call.
     */
    public PGfx(GuiGraphicsExtractor g) { this.g = g; }

    // ---- screen / clip --------------------------------------------------------

    public int guiWidth()  { return g.guiWidth();  }
    public int guiHeight() { return g.guiHeight(); }

    /**
     * The wrapper keeps no record of open scissors, so pairing each enable with disableScissor is
     * left to the caller.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) { g.enableScissor(x1, y1, x2, y2); }
    public void disableScissor() { g.disableScissor(); }

    /* ---- fills ------------------------------------------------------------------ */

    public void fill(int x1, int y1, int x2, int y2, int color) { g.fill(x1, y1, x2, y2, color); }

    /* Vertical gradient fill. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        g.fillGradient(x1, y1, x2, y2, colorTop, colorBottom);
    }

    public void setTooltipForNextFrame(Component tip, int x, int y) {
        g.setTooltipForNextFrame(tip, x, y);
    }

    /* ---- texture blit ------------------------------------------------------------ */

    public static boolean hasTexturedBlit() { return true; }

    public void blit(RenderPipeline pipeline,
                     Identifier texture,
                     int x, int y,
                     float u, float v,
                     int width, int height,
                     int regionWidth, int regionHeight,
                     int textureWidth, int textureHeight) {
        // Argument order must match the extractor's blit signature exactly, since several adjacent
        // ints share one type and a swap would still compile.
        g.blit(pipeline, texture, x, y, u, v, width, height,
            regionWidth, regionHeight, textureWidth, textureHeight);
    }

    public void nextStratum() { g.nextStratum(); }

    /* ---- text ------------------------------------------------------------------- */

    public void text(Font font, String s, int x, int y, int color, boolean shadow) {
        g.text(font, s, x, y, color, shadow);
    }

    public void text(Font font, Component s, int x, int y, int color, boolean shadow) {
        g.text(font, s, x, y, color, shadow);
    }

    /**
     * Unlike text, this has no shadow parameter, so shadowing is left to the extractor's default.
     */
    public void centeredText(Font font, String s, int x, int y, int color) {
        g.centeredText(font, s, x, y, color);
    }
}

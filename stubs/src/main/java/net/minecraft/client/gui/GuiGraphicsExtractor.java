/* Stand-in for Minecraft's GuiGraphicsExtractor (not the real class): records what is drawn instead of drawing it. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Collects one frame's GUI draw calls (text with position, fills, blits, tooltips) so a screen or
 * the HUD can be read back as text. Anything entirely off the screen or outside the current
 * scissor rectangle is dropped, as it would be clipped.
 */
public class GuiGraphicsExtractor {
    /** Drawn text; {@code x, y} is its top-left corner, {@code width} its width in the font. */
    public record Text(String string, int x, int y, int width, int color) {
        @Override public String toString() { return "'" + string + "' @ " + x + "," + y; }
    }

    /** A filled rectangle {@code [x1,x2) x [y1,y2)}; a plain fill has equal top and bottom colors. */
    public record Fill(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    /** A textured rectangle. */
    public record Blit(Identifier texture, int x, int y, int width, int height) {
        @Override public String toString() { return "blit " + texture + " @ " + x + "," + y + " " + width + "x" + height; }
    }

    /** A tooltip asked for at the mouse position. */
    public record Tooltip(String string, int x, int y) {
        @Override public String toString() { return "tooltip '" + string + "' @ " + x + "," + y; }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final List<Object> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int strata;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    /** Clips to {@code [x1,x2) x [y1,y2)} within the current clip, until the matching {@link #disableScissor()}. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] c = clip();
        int cx1 = Math.max(x1, c[0]), cy1 = Math.max(y1, c[1]);
        scissors.push(new int[] { cx1, cy1, Math.max(cx1, Math.min(x2, c[2])), Math.max(cy1, Math.min(y2, c[3])) });
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("disableScissor without enableScissor");
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fillGradient(x1, y1, x2, y2, color, color);
    }

    /** Vertical gradient from {@code colorTop} to {@code colorBottom}. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        if (visible(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2))) {
            drawn.add(new Fill(x1, y1, x2, y2, colorTop, colorBottom));
        }
    }

    public void setTooltipForNextFrame(Component tooltip, int x, int y) {
        drawn.add(new Tooltip(tooltip.getString(), x, y));
    }

    /** Draws the region {@code (u, v, regionWidth, regionHeight)} of a texture into {@code (x, y, width, height)}. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        if (visible(x, y, x + width, y + height)) drawn.add(new Blit(texture, x, y, width, height));
    }

    /** Starts a new layer drawn above everything before it; only counted here. */
    public void nextStratum() {
        strata++;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        int w = font.width(text);
        if (visible(x, y, x + w, y + font.lineHeight)) drawn.add(new Text(text, x, y, w, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /** Text centred horizontally on {@code x}. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Whether the rectangle shows at all: inside the screen and the current scissor rectangle. */
    private boolean visible(int x1, int y1, int x2, int y2) {
        int[] c = clip();
        return x1 < c[2] && x2 > c[0] && y1 < c[3] && y2 > c[1];
    }

    /** The current clip rectangle {x1, y1, x2, y2}: the innermost scissor, else the screen. */
    private int[] clip() {
        int[] c = scissors.peek();
        return c != null ? c : new int[] { 0, 0, guiWidth, guiHeight };
    }

    // ---- read back (host and tests) ----

    /** The text drawn, in order. */
    public List<Text> texts() {
        return only(Text.class);
    }

    public List<Fill> fills() {
        return only(Fill.class);
    }

    public List<Blit> blits() {
        return only(Blit.class);
    }

    public List<Tooltip> tooltips() {
        return only(Tooltip.class);
    }

    /** How many times {@link #nextStratum()} was called. */
    public int strata() {
        return strata;
    }

    /** One line per text, e.g. {@code 'Upscaler: XAIS 2' @ 40,52}. */
    public List<String> textLines() {
        List<String> out = new ArrayList<>();
        for (Text t : texts()) out.add(t.toString());
        return out;
    }

    /** Texts, blits and tooltips in draw order, one per line, after a count of the fills. */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append(fills().size()).append(" fills, ").append(strata).append(" strata\n");
        for (Object o : drawn) {
            if (!(o instanceof Fill)) sb.append(o).append('\n');
        }
        return sb.toString();
    }

    private <T> List<T> only(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object o : drawn) if (type.isInstance(o)) out.add(type.cast(o));
        return out;
    }
}

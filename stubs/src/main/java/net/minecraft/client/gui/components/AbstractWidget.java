/* Stand-in for Minecraft's AbstractWidget (not the real class): a rectangle with a message that takes clicks. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A widget on a screen. Left clicks on a visible, active widget under the mouse go to
 * {@link #onClick}; drags with the left button to {@link #onDrag}.
 */
public abstract class AbstractWidget {
    protected int width;
    protected int height;
    public boolean visible = true;
    public boolean active = true;
    private int x;
    private int y;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setWidth(int width) { this.width = width; }

    public Component getMessage() { return message; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && active && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Draws the widget if it is visible. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                     float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    // ---- input ----

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No click sound plays here, unlike Minecraft, whose widget plays its down sound before
        // onClick when it accepts a click.
        if (event.button() == 0 && isMouseOver(event.x(), event.y())) {
            onClick(event, doubleClick);
            return true;
        }
        return false;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() != 0) return false;
        onDrag(event, dragX, dragY);
        return true;
    }

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
    }

    /**
     * This stub answers true for the left button without calling any release hook, unlike
     * Minecraft, whose widget calls onRelease first.
     */
    public boolean mouseReleased(MouseButtonEvent event) {
        return event.button() == 0;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }
}

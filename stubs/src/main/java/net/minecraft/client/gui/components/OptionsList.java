/* Stand-in for Minecraft's OptionsList (not the real class): a scrolling list of headers and option buttons. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Rows of 25 pixels, 310 wide and centred: a header, one big button, or one or two small ones.
 * Each button shows its option's label. Clicking a cycling button steps to the next value;
 * clicking or dragging along a slider sets it from the mouse position. The wheel scrolls.
 */
public class OptionsList extends AbstractWidget {
    private static final int ITEM_HEIGHT = 25;
    private static final int ROW_WIDTH = 310;
    private static final int SMALL_WIDTH = 150;
    private static final int GAP = 10;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TOP_PADDING = 4;

    /** A header (no options) or a row of buttons. */
    private record Row(Component header, List<OptionInstance<?>> options, boolean big) {
        int buttonWidth() { return big ? ROW_WIDTH : SMALL_WIDTH; }
    }

    private final Font font;
    private final List<Row> rows = new ArrayList<>();
    private int scroll;
    private OptionInstance<?> dragged;
    private int draggedX;
    private int draggedWidth;

    public OptionsList(Font font, int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
        this.font = font;
    }

    public void addHeader(Component header) {
        rows.add(new Row(header, List.of(), false));
    }

    /** One option across the whole row. */
    public void addBig(OptionInstance<?> option) {
        rows.add(new Row(null, List.of(option), true));
    }

    /** Options two to a row. */
    public void addSmall(OptionInstance<?>... options) {
        for (int i = 0; i < options.length; i += 2) {
            rows.add(new Row(null, i + 1 < options.length
                    ? List.of(options[i], options[i + 1]) : List.of(options[i]), false));
        }
    }

    /** Every option in the list, top to bottom, left to right. */
    public List<OptionInstance<?>> options() {
        List<OptionInstance<?>> out = new ArrayList<>();
        for (Row r : rows) out.addAll(r.options());
        return out;
    }

    private int rowTop(int index) {
        return getY() + TOP_PADDING + index * ITEM_HEIGHT - scroll;
    }

    private int buttonX(int column) {
        return getX() + width / 2 - ROW_WIDTH / 2 + column * (SMALL_WIDTH + GAP);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.enableScissor(getX(), getY(), getX() + width, getY() + height);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int top = rowTop(i);
            if (row.header() != null) {
                g.centeredText(font, row.header().getString(), getX() + width / 2, top + 6, 0xFFFFFFFF);
            }
            for (int j = 0; j < row.options().size(); j++) {
                int bx = buttonX(j);
                int bw = row.buttonWidth();
                boolean hover = isMouseOver(mouseX, mouseY) && mouseX >= bx && mouseX < bx + bw
                        && mouseY >= top && mouseY < top + BUTTON_HEIGHT;
                g.fill(bx, top, bx + bw, top + BUTTON_HEIGHT, hover ? 0xFF6F6F6F : 0xFF3C3C3C);
                g.centeredText(font, row.options().get(j).label(), bx + bw / 2, top + 6, 0xFFFFFFFF);
            }
        }
        g.disableScissor();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        dragged = null;
        int index = (int) Math.floor((event.y() - getY() - TOP_PADDING + scroll) / ITEM_HEIGHT);
        if (index < 0 || index >= rows.size() || event.y() >= rowTop(index) + BUTTON_HEIGHT) return;
        Row row = rows.get(index);
        for (int j = 0; j < row.options().size(); j++) {
            int bx = buttonX(j);
            if (event.x() >= bx && event.x() < bx + row.buttonWidth()) {
                dragged = row.options().get(j);
                draggedX = bx;
                draggedWidth = row.buttonWidth();
                press(dragged, event.x());
                return;
            }
        }
    }

    /** Dragging a slider moves it with the mouse. */
    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        if (dragged != null && dragged.values() instanceof OptionInstance.SliderableValueSet<?>) {
            press(dragged, event.x());
        }
    }

    /** A cycling option steps to its next value; a slider takes the value under the mouse. */
    private <T> void press(OptionInstance<T> option, double mouseX) {
        if (option.values() instanceof OptionInstance.Enum<T> e) {
            List<T> values = e.values();
            option.set(values.get((values.indexOf(option.get()) + 1) % values.size()));
        } else if (option.values() instanceof OptionInstance.SliderableValueSet<T> s) {
            option.set(s.fromSliderValue((mouseX - (draggedX + 4)) / (double) (draggedWidth - 8)));
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, rows.size() * ITEM_HEIGHT + TOP_PADDING * 2 - height);
        scroll = Math.max(0, Math.min(max, (int) Math.round(scroll - scrollY * ITEM_HEIGHT / 2.0)));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        for (OptionInstance<?> o : options()) output.add(NarratedElementType.TITLE, Component.literal(o.label()));
    }
}

/* Stand-in for Minecraft's OptionsSubScreen (not the real class): a titled options list with a Done button. */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * An options screen: the title in a 33-pixel header, an {@link OptionsList} filled by
 * {@link #addOptions()}, and a Done button in a 33-pixel footer that returns to the last screen.
 */
public abstract class OptionsSubScreen extends Screen {
    private static final int HEADER_HEIGHT = 33;
    private static final int FOOTER_HEIGHT = 33;

    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = addRenderableWidget(new OptionsList(font, 0, HEADER_HEIGHT, width,
                height - HEADER_HEIGHT - FOOTER_HEIGHT));
        addOptions();
        addRenderableWidget(new DoneButton(width / 2 - 100, height - FOOTER_HEIGHT + 6));
    }

    /** Fills {@link #list}. */
    protected abstract void addOptions();

    /** The list built by the last {@link #init()} (for the host). */
    public OptionsList optionsList() {
        return list;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title.getString(), width / 2, (HEADER_HEIGHT - font.lineHeight) / 2, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }

    private final class DoneButton extends AbstractWidget {
        DoneButton(int x, int y) {
            super(x, y, 200, 20, Component.translatable("gui.done"));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            g.fill(getX(), getY(), getX() + width, getY() + height,
                    isMouseOver(mouseX, mouseY) ? 0xFF6F6F6F : 0xFF3C3C3C);
            g.centeredText(font, getMessage().getString(), getX() + width / 2, getY() + 6, 0xFFFFFFFF);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            onClose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
        }
    }
}

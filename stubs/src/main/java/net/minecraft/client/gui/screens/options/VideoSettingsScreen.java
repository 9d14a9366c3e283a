/* Stand-in for Minecraft's VideoSettingsScreen (not the real class): four vanilla video options. */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Video Settings: render distance, max framerate, VSync and brightness. Mods add to it at the tail of {@link #addOptions()}. */
public class VideoSettingsScreen extends OptionsSubScreen {

    /** {@code minecraft} is taken as the real constructor takes it; nothing here needs it. */
    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(lastScreen, options, Component.translatable("options.videoTitle"));
    }

    @Override
    protected void addOptions() {
        list.addSmall(options.renderDistance(), options.framerateLimit());
        list.addSmall(options.enableVsync(), options.gamma());
    }
}

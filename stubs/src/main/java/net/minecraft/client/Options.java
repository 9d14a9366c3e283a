/* Stand-in for Minecraft's Options (not the real class): a few video options, held in memory. */
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** The game's options that the Video Settings screen shows. Values live only in memory. */
public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance",
            OptionInstance.noTooltip(),
            (caption, v) -> genericValueLabel(caption, Component.translatable("options.chunks", v)),
            new OptionInstance.IntRange(2, 32, false), 12, v -> { });
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("options.framerateLimit",
            OptionInstance.noTooltip(),
            (caption, v) -> v == 260
                    ? genericValueLabel(caption, Component.translatable("options.framerateLimit.max"))
                    : genericValueLabel(caption, Component.translatable("options.framerate", v)),
            new OptionInstance.IntRange(10, 260), 120, v -> { });
    private final OptionInstance<Boolean> enableVsync = OptionInstance.createBoolean("options.vsync", true, v -> { });
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", OptionInstance.noTooltip(),
            (caption, v) -> genericValueLabel(caption, Component.literal(Math.round(v * 100) + "%")),
            OptionInstance.UnitDouble.INSTANCE, 0.5, v -> { });

    public Options() {
    }

    /** {@code "caption: value"} (lang key {@code options.generic_value}). */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    /** 10..260 frames per second; 260 means unlimited. */
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    public OptionInstance<Boolean> enableVsync() { return enableVsync; }

    public OptionInstance<Double> gamma() { return gamma; }
}

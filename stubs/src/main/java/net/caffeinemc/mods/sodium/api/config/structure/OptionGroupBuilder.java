/* Stand-in for Sodium's config API OptionGroupBuilder (not the real class). */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A named group of options. */
public class OptionGroupBuilder {
    public Component name;
    public final List<OptionBuilder<?, ?>> options = new ArrayList<>();

    public OptionGroupBuilder setName(Component name) { this.name = name; return this; }

    public OptionGroupBuilder addOption(OptionBuilder<?, ?> option) { options.add(option); return this; }
}

/* Stand-in for Sodium's config API BooleanOptionBuilder (not the real class). */
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.Identifier;

/** A tick box. */
public class BooleanOptionBuilder extends OptionBuilder<Boolean, BooleanOptionBuilder> {
    BooleanOptionBuilder(Identifier id) { super(id); }

    @Override
    Boolean parse(String text) {
        return switch (text.toLowerCase()) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> throw new IllegalArgumentException("not on/off: " + text);
        };
    }

    @Override
    public String display(Boolean value) { return value ? "On" : "Off"; }
}

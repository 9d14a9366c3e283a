/* Stand-in for Sodium's config API IntegerOptionBuilder (not the real class). */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.IntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A slider with a range, a step and a value formatter. */
public class IntegerOptionBuilder extends OptionBuilder<Integer, IntegerOptionBuilder> {
    public int min, max, step = 1;
    private IntFunction<Component> formatter = v -> Component.literal(Integer.toString(v));

    IntegerOptionBuilder(Identifier id) { super(id); }

    public IntegerOptionBuilder setRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
        return this;
    }

    public IntegerOptionBuilder setValueFormatter(IntFunction<Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    Integer parse(String text) {
        int v = Integer.parseInt(text);
        if (v < min || v > max || (v - min) % step != 0)
            throw new IllegalArgumentException(v + " is not in " + min + ".." + max + " step " + step);
        return v;
    }

    @Override
    public String display(Integer value) { return formatter.apply(value).getString(); }
}

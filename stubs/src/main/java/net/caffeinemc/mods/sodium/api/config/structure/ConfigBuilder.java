/* Stand-in for Sodium's config API ConfigBuilder (not the real class): records what a mod registers. */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Creates builders and keeps every registered mod's options so the host can list and set them. */
public class ConfigBuilder {
    private final List<ModOptionsBuilder> mods = new ArrayList<>();

    public OptionPageBuilder createOptionPage() { return new OptionPageBuilder(); }

    public OptionGroupBuilder createOptionGroup() { return new OptionGroupBuilder(); }

    public BooleanOptionBuilder createBooleanOption(Identifier id) { return new BooleanOptionBuilder(id); }

    public IntegerOptionBuilder createIntegerOption(Identifier id) { return new IntegerOptionBuilder(id); }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(Identifier id, Class<E> type) {
        return new EnumOptionBuilder<>(id, type);
    }

    public ModOptionsBuilder registerModOptions(String modId) {
        ModOptionsBuilder mod = new ModOptionsBuilder(modId);
        mods.add(mod);
        return mod;
    }

    public List<ModOptionsBuilder> mods() { return mods; }

    /** The option with this id on any registered page, or null. */
    public OptionBuilder<?, ?> find(String id) {
        for (ModOptionsBuilder mod : mods)
            for (OptionPageBuilder page : mod.pages)
                for (OptionGroupBuilder group : page.groups)
                    for (OptionBuilder<?, ?> o : group.options)
                        if (o.id.toString().equals(id) || o.id.getPath().equals(id)) return o;
        return null;
    }
}

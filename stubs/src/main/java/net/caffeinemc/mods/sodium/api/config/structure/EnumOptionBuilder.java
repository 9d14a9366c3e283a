/* Stand-in for Sodium's config API EnumOptionBuilder (not the real class). */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A cycling button over the allowed values of an enum. */
public class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder<E, EnumOptionBuilder<E>> {
    public final Class<E> type;
    public Set<E> allowed;
    private Function<E, Component> names = e -> Component.literal(e.name());

    EnumOptionBuilder(Identifier id, Class<E> type) {
        super(id);
        this.type = type;
        this.allowed = EnumSet.allOf(type);
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> names) {
        this.names = names;
        return this;
    }

    public EnumOptionBuilder<E> setAllowedValues(Set<E> allowed) {
        this.allowed = allowed;
        return this;
    }

    /** By constant name or shown name, among the allowed values. */
    @Override
    E parse(String text) {
        for (E e : type.getEnumConstants())
            if (allowed.contains(e) && (e.name().equalsIgnoreCase(text) || display(e).equalsIgnoreCase(text))) return e;
        throw new IllegalArgumentException("not one of " + allowed + ": " + text);
    }

    @Override
    public String display(E value) { return names.apply(value).getString(); }
}

/* Stand-in for Minecraft's Registry (not the real class): ids to values. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    /** Registers {@code value} under {@code id}; an id can be registered once. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.entries.putIfAbsent(id, value) != null)
            throw new IllegalStateException("Duplicate registration " + id);
        return value;
    }

    public T getValue(Identifier id) { return entries.get(id); }

    public boolean containsKey(Identifier id) { return entries.containsKey(id); }
}

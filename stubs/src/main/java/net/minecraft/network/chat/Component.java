/* Stand-in for Minecraft's Component (not the real class): literal or translatable text, no styles. */
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.resources.language.I18n;

/** A piece of text: either literal, or a translation key with arguments resolved through {@link I18n}. */
public final class Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(Objects.requireNonNull(text), null, null);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, Objects.requireNonNull(key), args.clone());
    }

    public static Component empty() {
        return literal("");
    }

    /** The text as shown, resolved against the languages loaded now. Component arguments resolve too. */
    public String getString() {
        if (literal != null) return literal;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        return I18n.get(key, resolved);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Component c && Objects.equals(literal, c.literal)
                && Objects.equals(key, c.key) && Arrays.equals(args, c.args);
    }

    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args)); }

    @Override public String toString() { return getString(); }
}

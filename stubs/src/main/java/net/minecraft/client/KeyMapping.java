/* Stand-in for Minecraft's KeyMapping (not the real class): a named key that counts its clicks. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** A key binding; {@link #click(int)} is how the host's key presses reach it. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    public Category getCategory() { return category; }

    /** Takes one pending click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press of {@code key}: every mapping bound to it gets a click. */
    public static void click(int key) {
        for (KeyMapping m : ALL) if (m.key == key) m.clickCount++;
    }

    /** A key category, named by its id ({@code key.category.<ns>.<path>}). */
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}

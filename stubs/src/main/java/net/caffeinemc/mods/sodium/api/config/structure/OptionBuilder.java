/* Stand-in for Sodium's config API option builders (not the real class): holds what the mod sets. */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Common part of the option builders; {@link #set(String)} applies a value as Sodium's Apply does. */
public abstract class OptionBuilder<T, B extends OptionBuilder<T, B>> {
    public final Identifier id;
    public Component name;
    public Component tooltip;
    public T defaultValue;
    public StorageEventHandler storage;
    private Consumer<T> setter;
    private Supplier<T> getter;

    OptionBuilder(Identifier id) { this.id = id; }

    @SuppressWarnings("unchecked")
    private B self() { return (B) this; }

    public B setName(Component name) { this.name = name; return self(); }

    public B setTooltip(Component tooltip) { this.tooltip = tooltip; return self(); }

    public B setDefaultValue(T value) { this.defaultValue = value; return self(); }

    public B setStorageHandler(StorageEventHandler storage) { this.storage = storage; return self(); }

    public B setBinding(Consumer<T> setter, Supplier<T> getter) {
        this.setter = setter;
        this.getter = getter;
        return self();
    }

    public T get() { return getter.get(); }

    /** Parses and checks {@code text}, writes it through the binding, then runs the storage handler. */
    public void set(String text) {
        setter.accept(parse(text.trim()));
        if (storage != null) storage.afterSave();
    }

    /** The value as the page shows it. */
    public String display(T value) { return String.valueOf(value); }

    abstract T parse(String text);
}

/* Stand-in for Minecraft's OptionInstance (not the real class): one option with its caption, value set and label. */
package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * An option: a caption ({@code Component.translatable(key)}), the values it may take, how a value
 * is shown, and a callback run when the value changes.
 */
public final class OptionInstance<T> {

    /** Tooltip text for a value, or null for none. */
    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    /** How a value is shown, given the option's caption. */
    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option may take. */
    public interface ValueSet<T> {
        /** The value itself if allowed, else empty. */
        Optional<T> validateValue(T value);
    }

    /** Values chosen along a slider, {@code 0..1}. */
    public interface SliderableValueSet<T> extends ValueSet<T> {
        double toSliderValue(T value);

        T fromSliderValue(double slider);
    }

    /** A fixed list of values, cycled through by a button. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public Optional<T> validateValue(T value) {
            return values.contains(value) ? Optional.of(value) : Optional.empty();
        }
    }

    /** Whole numbers {@code minInclusive..maxInclusive}. */
    public record IntRange(int minInclusive, int maxInclusive, boolean applyValueImmediately)
            implements SliderableValueSet<Integer> {
        public IntRange(int minInclusive, int maxInclusive) {
            this(minInclusive, maxInclusive, true);
        }

        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value >= minInclusive && value <= maxInclusive ? Optional.of(value) : Optional.empty();
        }

        @Override
        public double toSliderValue(Integer value) {
            return maxInclusive == minInclusive ? 0 : (value - minInclusive) / (double) (maxInclusive - minInclusive);
        }

        @Override
        public Integer fromSliderValue(double slider) {
            double s = Math.max(0, Math.min(1, slider));
            return (int) Math.round(minInclusive + s * (maxInclusive - minInclusive));
        }
    }

    /** Doubles {@code 0..1}. */
    public enum UnitDouble implements SliderableValueSet<Double> {
        INSTANCE;

        @Override
        public Optional<Double> validateValue(Double value) {
            return value >= 0 && value <= 1 ? Optional.of(value) : Optional.empty();
        }

        @Override
        public double toSliderValue(Double value) {
            return value;
        }

        @Override
        public Double fromSliderValue(double slider) {
            return Math.max(0, Math.min(1, slider));
        }
    }

    private static final Enum<Boolean> BOOLEAN_VALUES = new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE), Codec.BOOL);

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final T initialValue;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(key);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.initialValue = initialValue;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    /** An ON/OFF option. */
    public static OptionInstance<Boolean> createBoolean(String key, boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(key, noTooltip(),
                (caption, v) -> Component.translatable(v ? "options.on" : "options.off"),
                BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    public T get() {
        return value;
    }

    /** Sets the value; one the value set does not allow becomes the initial value. Runs the callback on a change. */
    public void set(T newValue) {
        // Illegal values fall back silently here; the game also logs an error for them.
        T v = values.validateValue(newValue).orElse(initialValue);
        if (!Objects.equals(value, v)) {
            value = v;
            onValueUpdate.accept(v);
        }
    }

    public ValueSet<T> values() {
        return values;
    }

    public Component caption() {
        return caption;
    }

    /** The tooltip for the current value, or null. */
    public Component tooltip() {
        return tooltip.apply(value);
    }

    /**
     * The text its button shows: {@code "Caption: value"} for a cycling option (e.g. {@code "FXAA: ON"}),
     * the value's own text for a slider.
     */
    public String label() {
        return labelOf(value);
    }

    private String labelOf(T v) {
        Component shown = toString.toString(caption, v);
        return values instanceof Enum ? Options.genericValueLabel(caption, shown).getString() : shown.getString();
    }

    /**
     * Sets the value from text: for a fixed list, a value's label, its shown value, its codec name or
     * {@code toString} (ignoring case; so {@code on/off/true/false} for ON/OFF options); for a range, a
     * number ({@code "50%"} = 0.5 on a 0..1 slider) or a value's label.
     *
     * @throws IllegalArgumentException if the text names no allowed value
     */
    public void setFromString(String text) {
        String t = text.trim();
        T v = parse(t);
        if (v == null || values.validateValue(v).isEmpty()) {
            throw new IllegalArgumentException("'" + text + "' is not a value of " + caption.getString()
                    + " (" + describeValues() + ")");
        }
        set(v);
    }

    @SuppressWarnings("unchecked")
    private T parse(String t) {
        if (values instanceof Enum<T> e) {
            for (T v : e.values()) {
                if (names(t, v) || t.equalsIgnoreCase(e.codec().encode(v)) || t.equalsIgnoreCase(String.valueOf(v))) {
                    return v;
                }
            }
            return null;
        }
        try {
            if (values == UnitDouble.INSTANCE) {
                return (T) (Double) (t.endsWith("%")
                        ? Double.parseDouble(t.substring(0, t.length() - 1).trim()) / 100.0
                        : Double.parseDouble(t));
            }
            if (values instanceof IntRange) return (T) (Integer) Integer.parseInt(t);
        } catch (NumberFormatException notANumber) {
            if (values instanceof IntRange r) {
                for (int i = r.minInclusive(); i <= r.maxInclusive(); i++) {
                    if (names(t, (T) (Integer) i)) return (T) (Integer) i;
                }
            }
        }
        return null;
    }

    /** Whether {@code t} is how {@code v} is shown: its label, or the label without the {@code "Caption: "} part. */
    private boolean names(String t, T v) {
        String label = labelOf(v);
        String prefix = Options.genericValueLabel(caption, Component.empty()).getString();
        return t.equalsIgnoreCase(label) || t.equalsIgnoreCase(toString.toString(caption, v).getString())
                || (label.startsWith(prefix) && t.equalsIgnoreCase(label.substring(prefix.length())));
    }

    private String describeValues() {
        if (values instanceof Enum<T> e) {
            List<String> names = new ArrayList<>();
            for (T v : e.values()) names.add(toString.toString(caption, v).getString());
            return String.join(", ", names);
        }
        if (values instanceof IntRange r) return r.minInclusive() + ".." + r.maxInclusive();
        if (values == UnitDouble.INSTANCE) return "0..1 or 0%..100%";
        return values.toString();
    }

    @Override
    public String toString() {
        return label();
    }
}

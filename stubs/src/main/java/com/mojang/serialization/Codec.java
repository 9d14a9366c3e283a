/* Stand-in for DataFixerUpper's Codec (not the real class): a value's text form, both ways. */
package com.mojang.serialization;

import java.util.function.Function;

/** Turns a value into its text form and back (the real Codec works on any DynamicOps). */
public interface Codec<A> {

    /** Plain strings, as they are. */
    Codec<String> STRING = of(s -> s, s -> s);

    /** {@code true}/{@code false}. */
    Codec<Boolean> BOOL = of(String::valueOf, Boolean::parseBoolean);

    /**
     * Real DFU codecs encode and decode through a DataResult instead of throwing.
     */
    String encode(A value);

    /** Throws (e.g. IllegalArgumentException) when the text names no value. */
    A decode(String text);

    /** A codec for {@code S}, through this one. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(s -> self.encode(from.apply(s)), text -> to.apply(self.decode(text)));
    }

    static <A> Codec<A> of(Function<A, String> encoder, Function<String, A> decoder) {
        return new Codec<>() {
            @Override public String encode(A value) { return encoder.apply(value); }
            @Override public A decode(String text) { return decoder.apply(text); }
        };
    }
}

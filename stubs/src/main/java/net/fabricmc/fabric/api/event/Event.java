/* Stand-in for Fabric API's Event (not the real class). */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Listeners in registration order; {@link #invoker()} calls them all. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }

    public int listenerCount() { return listeners.size(); }
}

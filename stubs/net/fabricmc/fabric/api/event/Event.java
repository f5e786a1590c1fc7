// Stand-in for Fabric API's Event: listeners really register, and invoker() calls them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        // Unlike Fabric, listeners registered later miss this invoker.
        return invokerFactory.apply(new ArrayList<>(listeners));
    }
}

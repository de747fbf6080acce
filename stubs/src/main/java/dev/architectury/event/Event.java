// Stand-in for Architectury's event holder (dev.architectury.event.Event): listeners in order.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    // Host side: the registered listeners, in registration order, for the code that fires the event.
    public List<T> listeners() {
        return listeners;
    }
}

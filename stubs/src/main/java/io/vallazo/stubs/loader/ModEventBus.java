// Host: the event bus behind Forge's IEventBus (Forge's own is net.minecraftforge.eventbus.EventBus).
package io.vallazo.stubs.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class ModEventBus implements IEventBus {
    private final List<Consumer<Event>> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Event>) listener);
    }

    @Override
    public void post(Event event) {
        for (Consumer<Event> listener : List.copyOf(listeners)) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                // A cast failure deeper inside the listener is still thrown. Forge never hands a
                // listener an event of another type.
                if (!rejectedAtEntry(e, listener)) {
                    throw e;
                }
            }
        }
    }

    // A listener names its event type only in its parameter (Forge reads it from the lambda's
    // class file). Here the listener gets every event, and one of another type fails the cast at
    // its entry: in the lambda's hidden frame (not shown) or its bridge method, right above post.
    private static boolean rejectedAtEntry(ClassCastException e, Consumer<Event> listener) {
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().equals(ModEventBus.class.getName())) {
                return frame.getMethodName().equals("post");
            }
            if (!frame.getClassName().equals(listener.getClass().getName())) {
                return false;
            }
        }
        return false;
    }
}

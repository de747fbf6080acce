// Stand-in for Forge's IEventBus (net.minecraftforge.eventbus.api).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The listener gets the posted events of the type its parameter names. */
    <T extends Event> void addListener(Consumer<T> listener);

    void post(Event event);
}

// Stand-in for Architectury's client lifecycle events (dev.architectury.event.events.client.ClientLifecycleEvent).
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import net.minecraft.class_310;

public interface ClientLifecycleEvent {
    Event<ClientState> CLIENT_STOPPING = new Event<>();

    interface ClientState {
        void stateChanged(class_310 client);
    }
}

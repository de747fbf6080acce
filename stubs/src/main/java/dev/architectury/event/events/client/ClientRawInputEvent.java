// Stand-in for Architectury's raw client input events (dev.architectury.event.events.client.ClientRawInputEvent).
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.class_310;

public interface ClientRawInputEvent {
    Event<KeyPressed> KEY_PRESSED = new Event<>();
    Event<MouseScrolled> MOUSE_SCROLLED = new Event<>();

    interface KeyPressed {
        EventResult keyPressed(class_310 client, int keyCode, int scanCode, int action, int modifiers);
    }

    interface MouseScrolled {
        EventResult mouseScrolled(class_310 client, double amount);
    }
}

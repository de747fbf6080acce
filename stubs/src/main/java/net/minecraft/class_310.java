// Stand-in for Minecraft's client (net.minecraft.client.Minecraft), intermediary class_310: the single
// client object, its level, player, open screen, font, keyboard, window and textures. Made by the host.
package net.minecraft;

import dev.architectury.event.events.client.ClientLifecycleEvent;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309();

    private final class_1041 window;
    private final class_1060 textureManager = new class_1060();
    private final class_276 mainRenderTarget;
    private volatile boolean running = true;

    public class_310(int guiWidth, int guiHeight) {
        this.window = new class_1041(guiWidth, guiHeight);
        this.mainRenderTarget = new class_276(guiWidth, guiHeight);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        // Null stays null here; the real client opens the title screen instead when there is no
        // level.
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public WorldOpenFlows method_41735() {
        return new WorldOpenFlows();
    }

    public class_276 method_1522() {
        return mainRenderTarget;
    }

    // Stops the client: the stopping event runs once, then the host's loop ends.
    public void method_1592() {
        if (!running) return;
        running = false;
        for (ClientLifecycleEvent.ClientState l : ClientLifecycleEvent.CLIENT_STOPPING.listeners()) l.stateChanged(this);
    }

    // Host side.
    public boolean isRunning() {
        return running;
    }
}

/*
 * Wires up the client side of the terminal when init runs. It registers a screen opener on
 * TerminalBlockEntity, a renderer for the terminal block entity type, raw key and scroll
 * listeners, a post-tick hook, a stopping hook and a HUD hint. Key presses, scrolls and ticks all
 * go to the single TerminalFocusHandler. Its focus state decides whether an event is consumed with
 * interruptTrue or passed on to the game. The HUD hint is drawn only while that handler reports
 * focus.
 */
package io.vallazo.huorn.client;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.client.ClientRawInputEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.client.rendering.BlockEntityRendererRegistry;

import io.vallazo.huorn.HuornMod;
import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.huorn.client.input.TerminalFocusHandler;
import io.vallazo.huorn.client.renderer.TerminalBlockRenderer;
import io.vallazo.huorn.client.screen.TerminalFocusScreen;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public class HuornModClient {
    public static void init() {
        // Register screen opener
        TerminalBlockEntity.setScreenOpener(entity -> {
            class_310.method_1551().method_1507(
                    new TerminalFocusScreen(entity)
            );
        });

        BlockEntityRendererRegistry.register(
                HuornMod.TERMINAL_BLOCK_ENTITY.get(),
                TerminalBlockRenderer::new
        );

        // Register keyboard event handler
        ClientRawInputEvent.KEY_PRESSED.register((client, keyCode, scanCode, action, modifiers) -> {
            // Releases are dropped, while key-repeat is forwarded like a press, so holding a key
            // keeps sending input to the terminal.
            if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
                if (TerminalFocusHandler.getInstance().onKeyPressed(keyCode, scanCode, modifiers)) {
                    // Once the handler claims a key, no later listener sees it; while focused, the
                    // handler claims every key.
                    return EventResult.interruptTrue();
                }
            }
            return EventResult.pass();
        });

        // When nothing is focused the handler returns false, so scrolling passes through to the
        // game unchanged.
        ClientRawInputEvent.MOUSE_SCROLLED.register((client, amount) -> {
            if (TerminalFocusHandler.getInstance().onMouseScrolled(amount)) {
                return EventResult.interruptTrue();
            }
            return EventResult.pass();
        });

        // Runs after each client tick, so focus is dropped once the world or the focused block
        // entity is gone.
        ClientTickEvent.CLIENT_POST.register(client -> {
            TerminalFocusHandler.getInstance().tick();
        });

        // Parked terminals outlive their block entities, so they are closed when the client stops.
        ClientLifecycleEvent.CLIENT_STOPPING.register(client -> TerminalBlockEntity.shutdownAll());

        ClientGuiEvent.RENDER_HUD.register((graphics, partialTick) -> {
            if (TerminalFocusHandler.getInstance().isFocused()) {
                class_310 mc = class_310.method_1551();
                String msg = "[ESC] Exit Terminal  |  [F12] Full Screen";
                int w = mc.field_1772.method_1727(msg);
                // Centres the text of width w, e.g. a width of 320 from method_4486() and w 200
                // give x 60; y sits 30 units up from method_4502().
                int x = (mc.method_22683().method_4486() - w) / 2;
                int y = mc.method_22683().method_4502() - 30;
                // The backdrop extends 4 units past the text on each side, and from 2 above y to
                // 12 below it.
                graphics.method_25294(x - 4, y - 2, x + w + 4, y + 12, 0xAA000000);
                graphics.method_51433(mc.field_1772, msg, x, y, 0x00FF88, false);
            }
        });
    }
}

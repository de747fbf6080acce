/*
 * Holds one client-wide focus state that lets keyboard and scroll input drive one terminal block
 * entity instead of the game. enterFocus records the entity and its position. onKeyPressed,
 * onCharTyped and onMouseScrolled forward input to that entity's NativeTerminal while focused, and
 * report whether they consumed the event. tick, called each client tick, clears focus when the
 * world or the block entity at the stored position disappears. ESC clears focus, and F12 opens a
 * TerminalScreen for the entity.
 */
package io.vallazo.huorn.client.input;

import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.huorn.client.screen.TerminalInputHandler;
import io.vallazo.huorn.client.screen.TerminalScreen;
import io.vallazo.huorn.nativelib.NativeTerminal;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class TerminalFocusHandler {
    /**
     * Eager singleton; every caller of getInstance shares the fields below.
     */
    private static final TerminalFocusHandler INSTANCE = new TerminalFocusHandler();

    /**
     * Stored apart from the entity so tick can look the position up again in the current world.
     */
    @Nullable private class_2338 focusedPos;
    @Nullable private TerminalBlockEntity focusedEntity;
    private boolean focused = false;

    private TerminalFocusHandler() {}

    public static TerminalFocusHandler getInstance() {
        return INSTANCE;
    }

    public void enterFocus(TerminalBlockEntity entity) {
        this.focusedEntity = entity;
        this.focusedPos = entity.method_11016();
        this.focused = true;
    }

    public void exitFocus() {
        this.focusedEntity = null;
        this.focusedPos = null;
        this.focused = false;
    }

    public boolean isFocused() {
        // Needs both the flag and a non-null entity, so a set flag without an entity still reads
        // as unfocused.
        return focused && focusedEntity != null;
    }

    @Nullable
    public TerminalBlockEntity getFocusedEntity() {
        return focusedEntity;
    }

    public boolean onKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Read into a local once, so the null check and the later calls use the same entity.
        TerminalBlockEntity entity = focusedEntity;
        if (!focused || entity == null) return false;

        // ESC exits
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            exitFocus();
            return true;
        }

        // F12 to open full screen
        if (keyCode == GLFW.GLFW_KEY_F12) {
            class_310 mc = class_310.method_1551();
            // Focus is left set when the full screen opens.
            mc.method_1507(new TerminalScreen(entity));
            return true;
        }

        NativeTerminal terminal = entity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            // A null from translate means the key has no sequence; the key is still consumed
            // below.
            String seq = TerminalInputHandler.translate(keyCode, modifiers);
            if (seq != null) {
                terminal.sendText(seq);
                return true;
            }
        }
        // Returns true even when no terminal is running or no sequence exists, so while focused no
        // key reaches the game.
        return true;
    }

    public boolean onCharTyped(char c, int modifiers) {
        TerminalBlockEntity entity = focusedEntity;
        if (!focused || entity == null) return false;

        NativeTerminal terminal = entity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            // Each typed character is sent on its own as a one-character string.
            terminal.sendText(String.valueOf(c));
        }
        return true;
    }

    public boolean onMouseScrolled(double delta) {
        TerminalBlockEntity entity = focusedEntity;
        if (!focused || entity == null) return false;

        NativeTerminal terminal = entity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            // The delta is scaled by 3 and truncated toward zero, e.g. 1.0 gives 3 and 0.2 gives
            // 0.
            terminal.scroll((int)(delta * 3));
        }
        return true;
    }

    public void tick() {
        if (!focused) return;

        class_310 mc = class_310.method_1551();
        // Having no world loaded, or no stored position, ends focus.
        if (mc.field_1687 == null || focusedPos == null) {
            exitFocus();
            return;
        }

        class_2586 be = mc.field_1687.method_8321(focusedPos);
        // Ends focus when the block entity at the stored position is gone or is of another type;
        // instanceof is also false for null.
        if (!(be instanceof TerminalBlockEntity)) {
            exitFocus();
        }
    }
}

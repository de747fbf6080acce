package io.vallazo.huorn.client.screen;

import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.huorn.nativelib.NativeTerminal;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * HUD-style focus screen. The world stays visible; a small overlay shows controls.
 * Keyboard events are forwarded to the terminal.
 */
public class TerminalFocusScreen extends class_437 {
    private final TerminalBlockEntity blockEntity;

    public TerminalFocusScreen(TerminalBlockEntity blockEntity) {
        super(class_2561.method_43473());
        this.blockEntity = blockEntity;
    }

    /**
     * Draws only the bottom bar, so the world behind stays visible; the bar shows the terminal's
     * column-by-row size, for example "80x24".
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // No background — world visible behind
        // Draw HUD info bar at bottom
        String sizeInfo = blockEntity.getCols() + "x" + blockEntity.getRows();
        String msg = "[ESC] Exit Terminal  |  [F12] Full Screen  |  " + sizeInfo;
        int w = this.field_22793.method_1727(msg);
        // Centres the message; the backing box spans 4 px beyond the text on each side and 2 px
        // above it.
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 - 30;
        graphics.method_25294(x - 4, y - 2, x + w + 4, y + 12, 0xAA000000);
        graphics.method_51433(this.field_22793, msg, x, y, 0x00FF88, false);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ESC is consumed here, so it never reaches the terminal; translate's ESC case is not used
        // from this screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { // exit focus mode
            this.method_25419();
            return true;
        }
        // F12 switches to the full-screen view, so it is never sent to the terminal as a function
        // key.
        if (keyCode == GLFW.GLFW_KEY_F12) { // full-screen mode
            this.field_22787.method_1507(new TerminalScreen(blockEntity));
            return true;
        }

        // Handle Ctrl+V and Super+V for paste
        boolean ctrl = (modifiers & TerminalInputHandler.MOD_CTRL) != 0;
        boolean superKey = (modifiers & GLFW.GLFW_MOD_SUPER) != 0;
        if ((ctrl || superKey) && keyCode == GLFW.GLFW_KEY_V) {
            NativeTerminal terminal = blockEntity.getTerminal();
            if (terminal != null && !terminal.isClosed()) {
                String clipboard = this.field_22787.field_1774.method_1460();
                if (clipboard != null && !clipboard.isEmpty()) {
                    terminal.sendText(clipboard);
                }
            }
            // Paste consumes the key even when the terminal is missing or closed, so no literal
            // "V" is sent afterwards.
            return true;
        }

        // Forward to terminal when focused
        NativeTerminal terminal = blockEntity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            String seq = TerminalInputHandler.translate(keyCode, modifiers);
            if (seq != null) terminal.sendText(seq);
        }

        // Every key is reported as handled, so no other key binding fires while this screen is
        // open.
        return true;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Forward printable characters to terminal
        NativeTerminal terminal = blockEntity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            terminal.sendText(String.valueOf(c));
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        // Send scroll to terminal (passthrough to alt-screen apps)
        NativeTerminal terminal = blockEntity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            // Each scroll step is multiplied by 3 lines here; TerminalScreen sends the raw delta.
            terminal.scroll((int)(delta * 3));
        }
        return true;
    }

    @Override
    public boolean method_25421() {
        // The world keeps ticking while the terminal has focus.
        return false; // Don't pause the game
    }
}

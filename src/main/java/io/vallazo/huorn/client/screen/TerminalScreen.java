package io.vallazo.huorn.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.huorn.client.renderer.TerminalTexture;
import io.vallazo.huorn.nativelib.NativeTerminal;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Full-screen terminal view. Renders the terminal pixel buffer to a texture
 * and forwards keyboard/mouse input to the NativeTerminal.
 */
public class TerminalScreen extends class_437 {
    private final TerminalBlockEntity blockEntity;
    private TerminalTexture terminalTexture;

    public TerminalScreen(TerminalBlockEntity blockEntity) {
        super(class_2561.method_43470("Terminal"));
        this.blockEntity = blockEntity;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Init runs again when the window is resized, so the texture of the last run is released.
        if (terminalTexture != null) {
            terminalTexture.close();
            terminalTexture = null;
        }
        // The texture is created only if the terminal is running with a non-zero pixel size when
        // the screen opens or is resized; it is not created later.
        if (blockEntity.isTerminalRunning()) {
            int pw = blockEntity.getPixelWidth();
            int ph = blockEntity.getPixelHeight();
            if (pw > 0 && ph > 0) {
                terminalTexture = new TerminalTexture(pw, ph);
            }
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(graphics);

        if (terminalTexture != null && blockEntity.isTerminalRunning()) {
            // Upload latest pixel data
            if (blockEntity.getPixelBuffer() != null) {
                // Uploads happen every frame using the current size, which may differ from the
                // size the texture was created with.
                terminalTexture.upload(blockEntity.getPixelBuffer(),
                    blockEntity.getPixelWidth(), blockEntity.getPixelHeight());
            }

            // Scale to fit screen with padding
            int pw = blockEntity.getPixelWidth();
            int ph = blockEntity.getPixelHeight();
            // Scales to the smaller of the two ratios so the whole buffer fits, then shrinks to
            // 90%; a 640x480 buffer on an 854x480 screen gets 1.0*0.9, drawn at 576x432.
            float scale = Math.min((float) this.field_22789 / pw, (float) this.field_22790 / ph) * 0.9f;
            int renderW = (int)(pw * scale);
            int renderH = (int)(ph * scale);
            int x = (this.field_22789 - renderW) / 2;
            int y = (this.field_22790 - renderH) / 2;

            // Render the terminal texture
            RenderSystem.setShaderTexture(0, terminalTexture.getTextureId());
            graphics.method_25293(terminalTexture.getTextureId(), x, y, renderW, renderH,
                0, 0, pw, ph, pw, ph);
        }

        // Hint text
        graphics.method_25303(this.field_22793, "[ESC] Close Terminal", 5, 5, 0xAAAAAA);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ESC closes the screen and is never forwarded, so terminal programs get ESC only from
        // focus mode's other keys.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419();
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
            // Consumed even when there is nothing to paste, so V is never forwarded as a
            // character.
            return true;
        }

        NativeTerminal terminal = blockEntity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            String seq = TerminalInputHandler.translate(keyCode, modifiers);
            if (seq != null) terminal.sendText(seq);
        }
        return true;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        NativeTerminal terminal = blockEntity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            terminal.sendText(String.valueOf(c));
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        NativeTerminal terminal = blockEntity.getTerminal();
        if (terminal != null && !terminal.isClosed()) {
            // The delta is truncated toward zero, so fractional trackpad deltas below 1 scroll
            // nothing.
            terminal.scroll((int) delta);
        }
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25432() {
        // Only release the texture; the terminal itself keeps running in the world.
        if (terminalTexture != null) {
            terminalTexture.close();
            terminalTexture = null;
        }
        super.method_25432();
    }
}

// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens.Screen), intermediary class_437.
package net.minecraft;

public class class_437 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;

    protected class_437(class_2561 title) {
    }

    // Host side, as the client does when a screen opens: fields first, then init.
    public final void init(class_310 minecraft, int width, int height) {
        this.field_22787 = minecraft;
        this.field_22793 = minecraft.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void method_25420(class_332 graphics) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ESC closes the screen even when method_25421 returns false, while Minecraft's Screen
        // checks that first and stays open.
        if (keyCode == 256) { // ESC
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_25400(char c, int modifiers) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25432() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }
}

// Stand-in for Minecraft's KeyboardHandler (net.minecraft.client.KeyboardHandler), intermediary class_309: the clipboard.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public String method_1460() {
        return clipboard;
    }

    // Host side (the real one sets the system clipboard).
    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}

// Stand-in for Minecraft's Font (net.minecraft.client.gui.Font), intermediary class_327: a fixed 6 pixels per character.
package net.minecraft;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}

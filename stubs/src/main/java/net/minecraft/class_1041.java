// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform.Window), intermediary class_1041: a size only.
package net.minecraft;

public class class_1041 {
    private final int guiWidth;
    private final int guiHeight;

    public class_1041(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int method_4486() {
        return guiWidth;
    }

    public int method_4502() {
        return guiHeight;
    }
}

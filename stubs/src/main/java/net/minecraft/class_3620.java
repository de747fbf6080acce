// Stand-in for Minecraft's MapColor (net.minecraft.world.level.material.MapColor), intermediary class_3620.
package net.minecraft;

public class class_3620 {
    public static final class_3620 field_16009 = new class_3620(0x191919);

    // Host: the colour shown on maps.
    public final int color;

    private class_3620(int color) {
        this.color = color;
    }
}

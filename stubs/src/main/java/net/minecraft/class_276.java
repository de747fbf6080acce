// Stand-in for Minecraft's RenderTarget (com.mojang.blaze3d.pipeline.RenderTarget), intermediary class_276:
// only a size; nothing is drawn into it here.
package net.minecraft;

public class class_276 {
    public final int width;
    public final int height;

    public class_276(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

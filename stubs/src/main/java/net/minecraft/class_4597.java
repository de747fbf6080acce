// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer.MultiBufferSource), intermediary class_4597.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 renderType);
}

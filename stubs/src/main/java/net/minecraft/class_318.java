// Stand-in for Minecraft's Screenshot (net.minecraft.client.Screenshot), intermediary class_318.
// The stand-in client draws no world into a framebuffer, so there is nothing to read back.
package net.minecraft;

public class class_318 {
    public static class_1011 method_1663(class_276 target) {
        throw new UnsupportedOperationException("The stand-in client has no framebuffer to read ("
                + target.width + "x" + target.height + "); use the host's `shot` line for a block's picture");
    }
}

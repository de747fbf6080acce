// Stand-in for Minecraft's Item (net.minecraft.world.item.Item), intermediary class_1792.
package net.minecraft;

public class class_1792 {
    public class_1792(class_1793 properties) {
    }

    // Stand-in for Item.Properties, intermediary class_1792.class_1793.
    public static class class_1793 {
        public class_1793() {
        }
    }
}

// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block.Blocks), intermediary class_2246.
package net.minecraft;

public class class_2246 {
    // Host: air, the state of every empty position.
    public static final class_2248 AIR = register("air", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.method_9637().method_9629(1.5f, 6.0f)));

    private static class_2248 register(String name, class_2248 block) {
        class_5455.BUILTIN.method_30530(class_7924.field_41254).register(new class_2960("minecraft", name), block);
        return block;
    }
}

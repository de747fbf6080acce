// Stand-in for Minecraft's ItemStack (net.minecraft.world.item.ItemStack), intermediary class_1799: one item.
package net.minecraft;

public class class_1799 {
    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    // Host: the stack's item.
    public class_1792 getItem() { return item; }
}

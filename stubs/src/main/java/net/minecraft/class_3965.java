// Stand-in for Minecraft's BlockHitResult (net.minecraft.world.phys.BlockHitResult), intermediary class_3965.
package net.minecraft;

public class class_3965 {
    private final class_2350 direction;

    // Host: a hit on the given face of a block.
    public class_3965(class_2350 direction) {
        this.direction = direction;
    }

    public class_2350 method_17780() { return direction; }
}

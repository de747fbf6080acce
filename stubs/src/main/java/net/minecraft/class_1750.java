// Stand-in for Minecraft's BlockPlaceContext (net.minecraft.world.item.context.BlockPlaceContext), intermediary class_1750.
package net.minecraft;

public class class_1750 {
    private final class_2350 horizontalDirection;

    // Host: a placement by a player looking in the given horizontal direction.
    public class_1750(class_2350 horizontalDirection) {
        this.horizontalDirection = horizontalDirection;
    }

    public class_2350 method_8042() { return horizontalDirection; }
}

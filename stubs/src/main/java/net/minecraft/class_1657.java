// Stand-in for Minecraft's Player (net.minecraft.world.entity.player.Player), intermediary class_1657.
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 extends class_1297 {
    private final String name;

    protected class_1657(class_1937 level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}

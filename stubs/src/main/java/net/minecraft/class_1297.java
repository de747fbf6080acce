// Stand-in for Minecraft's Entity (net.minecraft.world.entity.Entity), intermediary class_1297.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private final class_1937 level;
    private final UUID uuid;

    protected class_1297(class_1937 level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID method_5667() { return uuid; }

    public abstract class_2561 method_5477();

    public MinecraftServer method_5682() {
        return level instanceof class_3218 serverLevel ? serverLevel.getServer() : null;
    }

    // A message to this entity; most entities ignore it.
    public void method_43496(class_2561 message) {
    }

    // Host: the operator level of this entity (0 for anything but an operator player).
    public int getPermissionLevel() { return 0; }
}

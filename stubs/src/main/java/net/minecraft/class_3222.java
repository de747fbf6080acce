// Stand-in for Minecraft's ServerPlayer under Fabric's names (net.minecraft.server.level.ServerPlayer),
// intermediary class_3222; the same object serves the Forge-named ServerPlayer it extends.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class class_3222 extends ServerPlayer {
    // Host: the server makes its players (MinecraftServer.createPlayer).
    public class_3222(class_3218 level, UUID uuid, String name, int opLevel) {
        super(level, uuid, name, opLevel);
    }
}

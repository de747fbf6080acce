// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level.ServerLevel), intermediary class_3218.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    // Host: the server this level belongs to.
    public MinecraftServer getServer() { return server; }
}

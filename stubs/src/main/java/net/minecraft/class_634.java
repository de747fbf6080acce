// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer.ClientPacketListener),
// intermediary class_634. No network here: a command goes straight to the server as the player's
// server-side self.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_634 {
    private final MinecraftServer server;
    private final class_3222 serverPlayer;

    public class_634(MinecraftServer server, class_3222 serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
    }

    // sendUnsignedCommand: the line without its "/".
    public void method_45731(String command) {
        server.runCommand(serverPlayer, command);
    }
}

// Stand-in for Minecraft's ServerPlayer under Forge's names (net.minecraft.server.level.ServerPlayer);
// net.minecraft.class_3222 is the same player under Fabric's names and extends this class.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

public class ServerPlayer extends class_1657 {
    /**
     * Kept per player here; the real server takes it from its operator list.
     */
    private int opLevel;

    protected ServerPlayer(class_3218 level, UUID uuid, String name, int opLevel) {
        super(level, uuid, name);
        this.opLevel = opLevel;
    }

    // hasPermissions (SRG name)
    public boolean m_20310_(int level) {
        return getPermissionLevel() >= level;
    }

    // Shown on this player's screen; here printed to stdout.
    @Override
    public void method_43496(class_2561 message) {
        System.out.println("[to " + method_5477().getString() + "] " + message.getString());
    }

    // Host members.
    @Override public int getPermissionLevel() { return opLevel; }
    public void setPermissionLevel(int opLevel) { this.opLevel = opLevel; }
}

package io.vallazo.huorn.permissions;

import dev.architectury.platform.forge.EventBuses;
import dev.architectury.registry.client.rendering.BlockEntityRendererRegistry;

import io.vallazo.huorn.HuornMod;
import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.stubs.loader.ModLoader;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** Checks run in the JUnit class loader (Fabric) or in a ForgeHost loader. */
public final class Probe {
    /** The impl that answered, and the answers of huorn.admin.kill for op levels 0 and 4 (config level 4). */
    public static List<Object> permissions() {
        // The config is shared in this loader, so level 4 holds only for the check.
        int before = HuornConfig.getInstance().server.defaultOpLevel;
        HuornConfig.getInstance().server.defaultOpLevel = 4;
        try {
            MinecraftServer server = new MinecraftServer(false);
            // With the configured level 4, only the level-4 player should be allowed.
            Player guest = new Player(server.getLevel(), 0);
            Player op = new Player(server.getLevel(), 4);
            boolean guestAllowed = HuornPermissions.hasPermission(guest, HuornPermissions.ADMIN_KILL);
            boolean opAllowed = HuornPermissions.hasPermission(op, HuornPermissions.ADMIN_KILL);
            // Only the guest's askedBy is reported; it stays "nobody" if no platform impl read its
            // level.
            return List.of(guest.askedBy, guestAllowed, opAllowed);
        } finally {
            HuornConfig.getInstance().server.defaultOpLevel = before;
        }
    }

    /** A player that notes which platform impl asked for its op level. */
    static final class Player extends class_3222 {
        String askedBy = "nobody";

        Player(class_3218 level, int opLevel) {
            super(level, UUID.randomUUID(), "Op" + opLevel, opLevel);
        }

        @Override
        public int getPermissionLevel() {
            // The suffix match finds the impl in either the fabric or the forge package.
            askedBy = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                    .filter(name -> name.endsWith("HuornPermissionsImplImpl")).findFirst().orElse("nobody"));
            return super.getPermissionLevel();
        }
    }

    /** Loads the mod as Forge; then: mod bus registered, block registered, renderer registered. */
    public static List<Boolean> forgeLoad(boolean client) {
        ModLoader.load("forge", client);
        Object block = class_5455.BUILTIN.method_30530(class_7924.field_41254).get(new class_2960("huorn", "terminal_block"));
        // The looked-up block must be the very object HuornMod holds, not just some block.
        return List.of(EventBuses.getModEventBus(HuornMod.MOD_ID).isPresent(),
                block != null && block == HuornMod.TERMINAL_BLOCK.get(),
                BlockEntityRendererRegistry.providers().containsKey(HuornMod.TERMINAL_BLOCK_ENTITY.get()));
    }

    /**
     * No-argument entry points, since ForgeHost.call cannot pass the client flag.
     */
    public static List<Boolean> forgeClient() {
        return forgeLoad(true);
    }

    public static List<Boolean> forgeServer() {
        return forgeLoad(false);
    }
}

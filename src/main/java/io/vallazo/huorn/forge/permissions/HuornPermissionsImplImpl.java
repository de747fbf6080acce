package io.vallazo.huorn.forge.permissions;

import io.vallazo.huorn.config.HuornConfig;

import net.minecraft.server.level.ServerPlayer;

public class HuornPermissionsImplImpl {

    // The permission node is not consulted; access falls back to the configured op level.
    public static boolean check(ServerPlayer player, String permission) {
        // Read on every call, so whatever config instance is current supplies the level.
        int level = HuornConfig.getInstance().server.defaultOpLevel;
        return player.m_20310_(level);
    }
}

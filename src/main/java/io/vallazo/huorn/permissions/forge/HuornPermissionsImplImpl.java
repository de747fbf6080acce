/*
 * Forge permission check that ignores the permission name and returns m_20310_ for the configured
 * default op level.
 */
package io.vallazo.huorn.permissions.forge;

import io.vallazo.huorn.config.HuornConfig;

import net.minecraft.server.level.ServerPlayer;

public class HuornPermissionsImplImpl {

    public static boolean check(ServerPlayer player, String permission) {
        int defaultOpLevel = HuornConfig.getInstance().server.defaultOpLevel;
        return player.m_20310_(defaultOpLevel);
    }
}

/*
 * Fabric permission check: asks the Fabric Permissions API and, when no permission provider
 * decides, falls back to the configured default operator level.
 */
package io.vallazo.huorn.permissions.fabric;

import io.vallazo.huorn.config.HuornConfig;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_3222;

public class HuornPermissionsImplImpl {
    public static boolean check(class_3222 player, String permission) {
        int defaultOpLevel = HuornConfig.getInstance().server.defaultOpLevel;
        return Permissions.check(player, permission, defaultOpLevel);
    }
}

// Stand-in for the Fabric permissions API (me.lucko.fabric.api.permissions.v0.Permissions). No permission
// provider is installed here, so every check falls back to the entity's operator level.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.class_1297;

public class Permissions {
    public static boolean check(class_1297 entity, String permission, int defaultRequiredLevel) {
        // Ignores the permission name; the real API asks an installed permission provider before
        // falling back to this level.
        return entity.getPermissionLevel() >= defaultRequiredLevel;
    }
}

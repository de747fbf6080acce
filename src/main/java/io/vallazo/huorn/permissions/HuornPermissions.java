/*
 * Names the mod's permission nodes and sends every player permission check to the
 * platform-specific check.
 */
package io.vallazo.huorn.permissions;

import net.minecraft.class_3222;

public class HuornPermissions {
    public static final String USE = "huorn.use";
    public static final String USE_DOCKER = "huorn.use.docker";
    public static final String ADMIN_RELOAD = "huorn.admin.reload";
    public static final String ADMIN_LIST = "huorn.admin.list";
    public static final String ADMIN_KILL = "huorn.admin.kill";
    public static final String ADMIN_AUDIT = "huorn.admin.audit";

    /**
     * Passes the node straight through, so any string is checked, not only these constants.
     */
    public static boolean hasPermission(class_3222 player, String permission) {
        return HuornPermissionsImpl.check(player, permission);
    }
}

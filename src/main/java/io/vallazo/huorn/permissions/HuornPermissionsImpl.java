/*
 * Declares the permission check whose body Architectury's @ExpectPlatform swaps for a platform
 * version.
 */
package io.vallazo.huorn.permissions;

import dev.architectury.injectables.annotations.ExpectPlatform;

import net.minecraft.class_3222;

public class HuornPermissionsImpl {
    // Replaced by the platform-specific implementation
    @ExpectPlatform
    public static boolean check(class_3222 player, String permission) {
        // Throws when no platform version was bound.
        throw new AssertionError("Platform implementation missing");
    }
}

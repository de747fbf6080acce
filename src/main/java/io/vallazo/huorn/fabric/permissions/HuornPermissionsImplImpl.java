/*
 * Checks a player's permission node through the Fabric Permissions API, using the server config's
 * operator level as the fallback.
 */
package io.vallazo.huorn.fabric.permissions;

import io.vallazo.huorn.config.HuornConfig;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_3222;

public class HuornPermissionsImplImpl {

	public static boolean check(class_3222 player, String permission) {
		// The config is read on each call, so a changed default op level applies to later checks.
		var defaultOpLevel = HuornConfig.getInstance().server.defaultOpLevel;
		return Permissions.check(player, permission, defaultOpLevel);
	}

}

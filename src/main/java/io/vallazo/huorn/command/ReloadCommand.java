/*
 * Adds "/huorn reload", which re-reads the config through HuornConfig.reload and sends a
 * confirmation to the source; players need ADMIN_RELOAD, and other sources must pass method_9259
 * at level 4.
 */
package io.vallazo.huorn.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.permissions.HuornPermissions;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class ReloadCommand {
    public static LiteralArgumentBuilder<class_2168> register() {
        return class_2170.method_9247("reload")
            .requires(source -> {
                var entity = source.method_9228();
                if (entity instanceof class_3222 player) {
                    return HuornPermissions.hasPermission(player, HuornPermissions.ADMIN_RELOAD);
                }
                return source.method_9259(4);
            })
            .executes(context -> {
                HuornConfig.reload();
                context.getSource().method_9226(() ->
                    class_2561.method_43470("[Huorn] Config reloaded."), true);
                // The result is always 1 when reload returns normally; if reload throws, the
                // confirmation is skipped.
                return 1;
            });
    }
}

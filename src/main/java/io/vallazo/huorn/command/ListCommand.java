/*
 * Shows authorized admins every session from TerminalManager.getAllSessions, one line each with
 * player name, location, backend and uptime. Players need ADMIN_LIST, and other sources must pass
 * method_9259 at level 4. The result is the number of sessions, or 0 when there are none.
 */
package io.vallazo.huorn.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.vallazo.huorn.permissions.HuornPermissions;
import io.vallazo.huorn.service.TerminalManager;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class ListCommand {
    public static LiteralArgumentBuilder<class_2168> register() {
        return class_2170.method_9247("list")
            .requires(source -> {
                var entity = source.method_9228();
                if (entity instanceof class_3222 player) {
                    return HuornPermissions.hasPermission(player, HuornPermissions.ADMIN_LIST);
                }
                return source.method_9259(4);
            })
            .executes(context -> {
                var sessions = TerminalManager.getInstance().getAllSessions();
                if (sessions.isEmpty()) {
                    context.getSource().method_9226(() ->
                        class_2561.method_43470("[Huorn] No active terminals."), false);
                    return 0;
                }
                context.getSource().method_9226(() ->
                    class_2561.method_43470("[Huorn] Active terminals (" + sessions.size() + "):"), false);
                // One clock reading is shared by all rows, so every uptime is measured from the
                // same moment.
                long now = System.currentTimeMillis();
                for (var info : sessions) {
                    // Integer division truncates, so a session that started 125900 ms ago shows
                    // 125s.
                    long uptimeSec = (now - info.startTimeMs()) / 1000;
                    String msg = String.format("  %s | %s | %s | %ds",
                        info.playerName(), info.location(), info.backend(), uptimeSec);
                    context.getSource().method_9226(() ->
                        class_2561.method_43470(msg), false);
                }
                return sessions.size();
            });
    }
}

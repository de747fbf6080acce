/*
 * Provides "/huorn kill <target>", which ends terminal sessions tracked by TerminalManager, either
 * all of them or those whose owner name matches the target. Each session is first recorded as an
 * ADMIN_KILL audit event naming the issuing source and the target. It is then removed through
 * unregisterTerminal using the owner UUID and the session key. Players need ADMIN_KILL, and other
 * sources must pass method_9259 at level 4.
 */
package io.vallazo.huorn.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.vallazo.huorn.nativelib.NativeTerminal;
import io.vallazo.huorn.permissions.HuornPermissions;
import io.vallazo.huorn.service.TerminalManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class KillCommand {
    public static LiteralArgumentBuilder<class_2168> register() {
        return class_2170.method_9247("kill")
            .requires(source -> {
                var entity = source.method_9228();
                if (entity instanceof class_3222 player) {
                    return HuornPermissions.hasPermission(player, HuornPermissions.ADMIN_KILL);
                }
                return source.method_9259(4);
            })
            .then(class_2170.method_9244("target", StringArgumentType.word())
                .executes(context -> {
                    String target = StringArgumentType.getString(context, "target");
                    TerminalManager tm = TerminalManager.getInstance();
                    var sessions = tm.getActiveSessionsMap();
                    // "all" is tested first and ignores case, so a player whose name is any casing
                    // of "all" can't be targeted by name; every session is killed instead.
                    if (target.equalsIgnoreCase("all")) {
                        // The count is taken before the loop, so the reported number reflects the
                        // sessions present at the start.
                        int count = sessions.size();
                        // Close all active terminals
                        List<Map.Entry<Long, TerminalManager.SessionInfo>> entries =
                            new ArrayList<>(sessions.entrySet());
                        for (var entry : entries) {
                            // In this branch the audit target is each session's recorded player
                            // name.
                            NativeTerminal.nativeAuditEventGlobal("ADMIN_KILL",
                                String.format("{\"admin\":\"%s\",\"target\":\"%s\"}",
                                    context.getSource().method_9214(),
                                    entry.getValue().playerName()));
                            tm.unregisterTerminal(entry.getValue().playerUuid(), entry.getKey());
                        }
                        context.getSource().method_9226(() ->
                            class_2561.method_43470("[Huorn] Killed " + count + " terminal(s)."), true);
                        return count;
                    } else {
                        // Kill by player name
                        List<Map.Entry<Long, TerminalManager.SessionInfo>> matching = sessions.entrySet()
                            .stream()
                            .filter(e -> e.getValue().playerName().equalsIgnoreCase(target))
                            .toList();
                        if (matching.isEmpty()) {
                            context.getSource().method_9213(class_2561.method_43470(
                                "[Huorn] No terminals found for player: " + target));
                            return 0;
                        }
                        for (var entry : matching) {
                            // Here the audit records the target text as typed, not the stored
                            // casing of the name.
                            NativeTerminal.nativeAuditEventGlobal("ADMIN_KILL",
                                String.format("{\"admin\":\"%s\",\"target\":\"%s\"}",
                                    context.getSource().method_9214(), target));
                            tm.unregisterTerminal(entry.getValue().playerUuid(), entry.getKey());
                        }
                        // Every matching session counts as killed, and this count is also the
                        // command result.
                        int killed = matching.size();
                        context.getSource().method_9226(() ->
                            class_2561.method_43470("[Huorn] Killed " + killed + " terminal(s) for " + target + "."), true);
                        return killed;
                    }
                })
            );
    }
}

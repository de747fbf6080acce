/*
 * Registers the /huorn root literal with the reload, list, kill, status and audit subcommand
 * builders attached; the root sets no requires check of its own.
 */
package io.vallazo.huorn.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

/**
 * Root command: /huorn
 * Registers all subcommands: reload, list, kill, status, audit.
 */
public class HuornCommand {

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("huorn")
                .then(ReloadCommand.register())
                .then(ListCommand.register())
                .then(KillCommand.register())
                .then(StatusCommand.register())
                .then(AuditCommand.register())
        );
    }
}

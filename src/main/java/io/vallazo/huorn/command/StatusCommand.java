/*
 * Builds a "status" literal command node. Its handler reads the active terminal count from
 * TerminalManager, and the two terminal limits and default backend from HuornConfig. It then
 * passes four text lines to method_9226 on the command source and returns 1.
 */
package io.vallazo.huorn.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.service.TerminalManager;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public class StatusCommand {
    public static LiteralArgumentBuilder<class_2168> register() {
        return class_2170.method_9247("status")
                .executes(ctx -> {
                    TerminalManager tm = TerminalManager.getInstance();
                    HuornConfig config = HuornConfig.getInstance();
                    
                    int total = tm.getTotalCount();
                    int maxTotal = config.server.maxTerminalsTotal;
                    int maxPerPlayer = config.server.maxTerminalsPerPlayer;
                    String backend = config.server.defaultBackend;
                    
                    // Each line is given as a supplier with false as the second argument. The
                    // suppliers capture the locals read above, so all four lines show one set of
                    // values.
                    ctx.getSource().method_9226(() -> 
                            class_2561.method_43470("[Huorn] Server status:"), false);
                    ctx.getSource().method_9226(() -> 
                            class_2561.method_43470("  Active terminals: " + total + "/" + maxTotal), false);
                    ctx.getSource().method_9226(() -> 
                            class_2561.method_43470("  Per-player limit: " + maxPerPlayer), false);
                    ctx.getSource().method_9226(() -> 
                            class_2561.method_43470("  Default backend: " + backend), false);
                    
                    return 1;
                });
    }
}

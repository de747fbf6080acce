// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands.CommandSourceStack), intermediary class_2168:
// who runs a command (a player or the console), at which operator level, and where its feedback goes.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final Consumer<class_2561> output;
    private final class_1297 entity;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;

    public class_2168(Consumer<class_2561> output, class_1297 entity, int permissionLevel, String textName, MinecraftServer server) {
        this.output = output;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
    }

    public class_1297 method_9228() { return entity; }

    public boolean method_9259(int level) { return permissionLevel >= level; }

    public String method_9214() { return textName; }

    /** Feedback to this source; when broadcastToOps, also "[name: message]" to the other operators online and the console. */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        class_2561 text = message.get();
        output.accept(text);
        // No game rules are checked, unlike the game, where sendCommandFeedback and
        // logAdminCommands decide who gets the broadcast.
        if (broadcastToOps && server != null) {
            class_2561 notice = class_2561.method_43470("[" + textName + ": " + text.getString() + "]").method_27692(class_124.field_1080);
            for (class_3222 op : server.getPlayers()) {
                if (op != entity && op.getPermissionLevel() > 0) op.method_43496(notice);
            }
            if (entity != null) server.method_43496(notice);
        }
    }

    public void method_9213(class_2561 message) {
        output.accept(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061));
    }
}

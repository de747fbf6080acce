// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer): one level, the players,
// the command dispatcher; no network. Host members have plain names.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

public class MinecraftServer {
    private final boolean dedicated;
    private final class_3218 level;
    private final List<class_3222> players = new ArrayList<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
        this.level = new class_3218(this);
    }

    public boolean method_3816() {
        return dedicated;
    }

    /** Fires CommandRegistrationEvent with this server's dispatcher, as the server does when it starts. */
    public void start() {
        class_2170.class_5364 selection = dedicated ? class_2170.class_5364.field_25420 : class_2170.class_5364.field_25421;
        for (CommandRegistrationEvent listener : CommandRegistrationEvent.EVENT.listeners()) {
            listener.register(dispatcher, new class_7157(), selection);
        }
    }

    /** One game tick (1/20 s of game time): the level's block entities tick. */
    public void tick() {
        level.tickBlockEntities();
    }

    public class_3218 getLevel() { return level; }
    public List<class_3222> getPlayers() { return players; }

    /** A player joins the server's level. */
    public class_3222 createPlayer(String name, UUID uuid, int opLevel) {
        class_3222 player = new class_3222(level, uuid, name, opLevel);
        players.add(player);
        return player;
    }

    /** The console's messages go to stdout. */
    public void method_43496(class_2561 message) {
        System.out.println(message.getString());
    }

    public class_2168 createCommandSource(class_3222 player) {
        return new class_2168(player::method_43496, player, player.getPermissionLevel(), player.method_5477().getString(), this);
    }

    public class_2168 createConsoleSource() {
        return new class_2168(this::method_43496, null, 4, "Server", this);
    }

    public int runCommand(class_3222 player, String line) {
        return runCommand(createCommandSource(player), line);
    }

    public int runConsoleCommand(String line) {
        return runCommand(createConsoleSource(), line);
    }

    /** Runs a typed line (a leading "/" is dropped); a syntax error or a crash is sent to the source as a failure; returns the command's result, 0 on failure. */
    public int runCommand(class_2168 source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage() + ": " + command.substring(0, e.getCursor()) + "<--[HERE]"));
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }
}

/*
 * Starts the mod once for the whole class on a MinecraftServer, after deleting the config folder
 * so that the first start writes the defaults. It then runs /huorn subcommands as the console, as
 * a level-4 admin and as a level-2 moderator, and checks the lines sent back and the result
 * number. Sessions are put straight into the TerminalManager singleton by session() and cleared
 * before each test, so the commands report only what that test added. The config text from the
 * first start is kept so that a test that edits the file can write it back.
 */
package io.vallazo.huorn.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.nativelib.NativeTerminal;
import io.vallazo.huorn.service.TerminalManager;
import io.vallazo.stubs.loader.ModLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /huorn command tree as the mod registers it on a (dedicated) stand-in server. */
class HuornCommandTest {
    /**
     * The file the mod reads its settings from; these tests read it and also edit it by hand.
     */
    private static final Path CONFIG = Path.of(HuornConfig.CONFIG_PATH);
    private static MinecraftServer server;
    private static class_3222 admin, moderator;
    /**
     * The text of the default file written at the first start; tests compare against it and
     * restore it.
     */
    private static String firstConfig;

    /** What a command sent back, and its result. */
    record Run(int result, List<String> lines) {
        /**
         * Joins the lines so that a failing assertion can show the whole reply.
         */
        String text() { return String.join("\n", lines); }
    }

    @BeforeAll
    static void start() throws IOException {
        // Removing the config folder makes the load below start from nothing, and the result is
        // then read into firstConfig.
        deleteAll(Path.of("config")); // a first start
        // The mod may already be registered by another test class in this JVM, in which case only
        // the config is loaded again; either way the file must exist afterwards, because the next
        // line reads it.
        if (class_5455.BUILTIN.method_30530(class_7924.field_41254).get(new class_2960("huorn", "terminal_block")) == null) {
            ModLoader.load("fabric", false);
        } else {
            HuornConfig.load(); // the mod was loaded earlier in this JVM
        }
        firstConfig = Files.readString(CONFIG);
        server = new MinecraftServer(true);
        server.start();
        // Admin has level 4 and Moderator has level 2, the two sides of the admin check.
        admin = server.createPlayer("Admin", UUID.randomUUID(), 4);
        moderator = server.createPlayer("Moderator", UUID.randomUUID(), 2);
    }

    @BeforeEach
    void noSessions() {
        TerminalManager.getInstance().clear();
    }

    @Test
    void firstStartWritesDefaultConfig() {
        // The defaults written at the first start: servers disabled, limits of 4 per player and 32
        // in total, a 30-minute idle timeout, and the plain backend enabled while docker is not.
        JsonObject json = JsonParser.parseString(firstConfig).getAsJsonObject();
        JsonObject s = json.getAsJsonObject("server");
        assertFalse(s.get("enableOnServers").getAsBoolean());
        assertEquals(4, s.get("maxTerminalsPerPlayer").getAsInt());
        assertEquals(32, s.get("maxTerminalsTotal").getAsInt());
        assertEquals(30, s.get("idleTimeoutMinutes").getAsInt());
        assertEquals("plain", s.get("defaultBackend").getAsString());
        assertEquals(4, s.get("defaultOpLevel").getAsInt());
        assertTrue(json.getAsJsonObject("backends").getAsJsonObject("plain").get("enabled").getAsBoolean());
        assertFalse(json.getAsJsonObject("backends").getAsJsonObject("docker").get("enabled").getAsBoolean());
        JsonObject audit = json.getAsJsonObject("security").getAsJsonObject("auditLog");
        assertEquals("logs/huorn-audit.log", audit.get("logFile").getAsString());
        assertEquals(14.0, json.getAsJsonObject("display").get("fontSize").getAsDouble());
    }

    @Test
    void statusShowsLiveCountAndConfig() {
        session("Alice", 1);
        session("Bob", 2);
        // The leading slash is accepted; status returns 1 and counts the two sessions against the
        // total limit of 32.
        Run run = console("/huorn status");
        assertEquals(1, run.result());
        assertEquals(List.of("[Huorn] Server status:", "  Active terminals: 2/32", "  Per-player limit: 4",
                "  Default backend: plain"), run.lines());
        // A level-4 player gets the same lines as the console.
        assertEquals(run.lines(), as(admin, "huorn status").lines());
    }

    @Test
    void listShowsSessions() {
        // With no sessions, list returns 0; otherwise it returns the number of sessions listed.
        Run empty = console("huorn list");
        assertEquals(0, empty.result());
        assertEquals(List.of("[Huorn] No active terminals."), empty.lines());

        session("Alice", 1);
        session("Bob", 2);
        Run run = as(admin, "huorn list");
        assertEquals(2, run.result());
        assertEquals("[Huorn] Active terminals (2):", run.lines().get(0));
        // Each row is name, location, backend and age; contains is used because the order of the
        // rows is not fixed by the test.
        assertTrue(run.lines().contains("  Alice | 1, 64, 1 | plain | 0s"), run.text());
        assertTrue(run.lines().contains("  Bob | 2, 64, 2 | plain | 0s"), run.text());
    }

    @Test
    void killOnePlayerUnknownPlayerAndAll() {
        // Alice gets two sessions and Bob one, all under UUIDs derived from their names.
        session("Alice", 1);
        session("Alice", 2);
        session("Bob", 3);
        TerminalManager tm = TerminalManager.getInstance();

        // The name is matched regardless of case: bob kills Bob's single session and leaves
        // Alice's two.
        Run bob = console("huorn kill bob");
        assertEquals(1, bob.result());
        assertEquals(List.of("[Huorn] Killed 1 terminal(s) for bob."), bob.lines());
        assertEquals(2, tm.getTotalCount());

        // An unknown name returns 0 and kills nothing.
        Run nobody = console("huorn kill nobody");
        assertEquals(0, nobody.result());
        assertEquals(List.of("[Huorn] No terminals found for player: nobody"), nobody.lines());
        assertEquals(2, tm.getTotalCount());

        // kill all returns the number it killed.
        Run all = as(admin, "huorn kill all");
        assertEquals(2, all.result());
        assertEquals(List.of("[Huorn] Killed 2 terminal(s)."), all.lines());
        assertEquals(0, tm.getTotalCount());
        assertTrue(tm.getAllSessions().isEmpty());

        // kill without an argument is not a complete command.
        assertTrue(console("huorn kill").text().startsWith("Unknown or incomplete command"));
    }

    @Test
    void auditReadsTheNativeLog() throws IOException {
        // Uses the log path from the current config, deleted first so that the missing-file reply
        // can be seen.
        Path log = Path.of(HuornConfig.getInstance().security.auditLog.logFile);
        Files.deleteIfExists(log);
        Run missing = console("huorn audit");
        assertEquals(0, missing.result());
        assertEquals(List.of("[Huorn] Audit log not found."), missing.lines());

        // Opens the log and writes a global CONNECT for Alice directly, then adds a session for
        // Bob and kills it so that an ADMIN_KILL follows.
        NativeTerminal.nativeInitAudit(log.toString());
        NativeTerminal.nativeAuditEventGlobal("CONNECT",
                "{\"player\":\"u-1\",\"name\":\"Alice\",\"backend\":\"plain\",\"location\":\"1, 64, 1\"}");
        session("Bob", 2);
        console("huorn kill Bob"); // the kill is audited as ADMIN_KILL by the native library

        // Entries are shown oldest first with an HH:MM:SS time, and the ADMIN_KILL line shows only
        // the event name followed by a space.
        Run all = as(admin, "huorn audit");
        assertEquals(2, all.result(), all.text());
        assertEquals("[Huorn] Last 2 audit entries:", all.lines().get(0));
        assertTrue(all.lines().get(1).matches("  \\[\\d\\d:\\d\\d:\\d\\d] CONNECT Alice \\[plain] @ 1, 64, 1"), all.text());
        assertTrue(all.lines().get(2).matches("  \\[\\d\\d:\\d\\d:\\d\\d] ADMIN_KILL "), all.text());

        // The filter bob matches only the kill, whose target is Bob, regardless of case.
        Run bob = console("huorn audit bob");
        assertEquals(1, bob.result());
        assertEquals("[Huorn] Last 1 audit entries for 'bob':", bob.lines().get(0));
        assertTrue(Files.readString(log).contains("\"admin\":\"Server\",\"target\":\"Bob\""));

        // No entry mentions carol, so the result is 0.
        Run carol = console("huorn audit carol");
        assertEquals(0, carol.result());
        assertEquals(List.of("[Huorn] No audit entries found for player 'carol'."), carol.lines());
    }

    @Test
    void reloadPicksUpAChangedConfigFile() throws IOException {
        try {
            // Edits two values by exact string replacement, which only works if the first-start
            // text is spaced exactly this way.
            Files.writeString(CONFIG, firstConfig.replace("\"maxTerminalsTotal\": 32", "\"maxTerminalsTotal\": 7")
                    .replace("\"defaultBackend\": \"plain\"", "\"defaultBackend\": \"docker\""));
            // The edit is not seen until reload.
            assertTrue(console("huorn status").lines().contains("  Active terminals: 0/32"));
            Run reload = console("huorn reload");
            assertEquals(1, reload.result());
            assertEquals(List.of("[Huorn] Config reloaded."), reload.lines());
            Run status = console("huorn status");
            assertTrue(status.lines().contains("  Active terminals: 0/7"), status.text());
            assertTrue(status.lines().contains("  Default backend: docker"), status.text());

            // A file broken by hand no longer stops the reload: the defaults apply.
            Files.writeString(CONFIG, "{ \"server\": { \"maxTerminalsTotal\": 5, }");
            // The broken JSON still reports a reload, and status then shows the default total of
            // 32 rather than the 5 in the file.
            assertEquals(List.of("[Huorn] Config reloaded."), console("huorn reload").lines());
            assertTrue(console("huorn status").lines().contains("  Active terminals: 0/32"));
        } finally {
            // The original file and the loaded config are restored even when an assertion fails.
            Files.writeString(CONFIG, firstConfig);
            HuornConfig.reload();
        }
    }

    @Test
    void adminCommandsNeedTheNodeOrLevelFour() {
        session("Alice", 1);
        // Each admin subcommand, whether run by the level-2 moderator or by a level-2 console, is
        // reported as an unknown command.
        for (String sub : List.of("list", "kill all", "audit", "reload")) {
            Run refused = as(moderator, "huorn " + sub);
            assertEquals(0, refused.result(), sub);
            assertTrue(refused.text().startsWith("Unknown or incomplete command"), sub + ": " + refused.text());
            Run lowConsole = run(null, 2, "Server", "huorn " + sub);
            assertTrue(lowConsole.text().startsWith("Unknown or incomplete command"), sub + ": " + lowConsole.text());
        }
        assertEquals(1, TerminalManager.getInstance().getTotalCount()); // the refused kill did nothing

        assertEquals(1, console("huorn list").result());
        assertEquals(1, as(admin, "huorn list").result());
        // The same moderator passes once raised to level 4; the finally block restores level 2 for
        // the other tests.
        moderator.setPermissionLevel(4);
        try {
            assertEquals(1, as(moderator, "huorn list").result());
        } finally {
            moderator.setPermissionLevel(2);
        }
    }

    private static void session(String name, int n) {
        // A UUID derived from the name, so the same name always gives the same player, as with
        // Alice's two sessions.
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        // 100 + n keeps the number given in each call distinct, and the location "n, 64, n" is
        // what list shows.
        TerminalManager.getInstance().registerTerminal(uuid, 100 + n,
                new TerminalManager.SessionInfo(uuid, name, "plain", n + ", 64, " + n, System.currentTimeMillis()));
    }

    private static Run console(String line) {
        // The console has no entity, level 4 and the name Server, which the audit records as the
        // admin.
        return run(null, 4, "Server", line);
    }

    private static Run as(class_3222 player, String line) {
        // Runs with the player's own permission level and display name.
        return run(player, player.getPermissionLevel(), player.method_5477().getString(), line);
    }

    /**
     * Collects every message the source is sent into out, and returns them as plain strings
     * together with the command's result.
     */
    private static Run run(class_1297 entity, int level, String name, String line) {
        List<class_2561> out = new ArrayList<>();
        int result = server.runCommand(new class_2168(out::add, entity, level, name, server), line);
        return new Run(result, out.stream().map(class_2561::getString).toList());
    }

    /**
     * Deletes in reverse path order, so each file is removed before the folder that holds it.
     */
    private static void deleteAll(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}

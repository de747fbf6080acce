/*
 * Drives a Game through TestGame to check terminal blocks as they are placed, used, broken and
 * reloaded, with assertions on both the client level and the server level. Each test starts a game
 * with a dedicated flag and an op level, issues text commands through g.run or TestGame.run, and
 * reads back block entities with TestGame.at. TerminalManager is a singleton shared by all tests,
 * so it is cleared before each test and the game is torn down after it. HuornConfig is shared as
 * well, and tests that change it write its fields directly.
 */
package io.vallazo.huorn.block;

import static io.vallazo.huorn.client.TestGame.at;
import static org.junit.jupiter.api.Assertions.*;

import io.vallazo.huorn.client.TestGame;
import io.vallazo.huorn.client.screen.TerminalFocusScreen;
import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.nativelib.NativeTerminal;
import io.vallazo.huorn.service.TerminalManager;
import io.vallazo.stubs.client.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Placing, using, breaking and reloading terminals in the stand-in game, client and server side. */
class TerminalBlockUseTest {
    /**
     * Coordinates (0, 64, 0), where most tests place the block they use.
     */
    static final class_2338 P = new class_2338(0, 64, 0);
    /**
     * Set by each test and passed to TestGame.end afterwards; a test that starts a second game
     * reassigns it, so only the last game reaches end().
     */
    Game g;

    /**
     * Sessions live in the TerminalManager singleton across tests, so counts start from zero only
     * because of this clear.
     */
    @BeforeEach
    void fresh() { TerminalManager.getInstance().clear(); }

    /**
     * Breaks every block and shuts down parked terminals, so no shell started by a test outlives
     * it.
     */
    @AfterEach
    void end() { TestGame.end(g); }

    @Test
    void placementFacesThePlayer() {
        // A game that is not dedicated, with op level 4, passes both refusals that
        // serverRefusesWhenDisabledOnDedicatedOrWithoutHuornUse checks.
        g = TestGame.start(false, 4);
        // Each pair is the look direction passed to place and the facing the block must get, which
        // is always the opposite one, so the front points back at the player.
        String[][] lookFacing = {{"north", "south"}, {"south", "north"}, {"east", "west"}, {"west", "east"}};
        for (int i = 0; i < 4; i++) {
            // Blocks go three apart on X (0, 3, 6, 9), so no two of them are adjacent.
            g.run("place " + 3 * i + " 64 0 " + lookFacing[i][0]);
            class_2338 p = new class_2338(3 * i, 64, 0);
            // The facing must match on both levels, and the server side must hold a
            // TerminalBlockEntity.
            assertEquals(lookFacing[i][1], g.clientLevel.method_8320(p).method_11654(TerminalBlock.FACING).toString());
            assertEquals(lookFacing[i][1], g.serverLevel().method_8320(p).method_11654(TerminalBlock.FACING).toString());
            assertInstanceOf(TerminalBlockEntity.class, g.serverLevel().method_8321(p));
        }
    }

    @Test
    void frontStartsAndOpensFocusSidePassesExtensionStartsController() {
        g = TestGame.start(false, 4);
        g.run("place 0 64 0 south"); // faces north
        // A use with a side direction returns field_5811 on both sides, starts nothing and opens
        // no screen.
        Game.Used side = g.use(P, class_2350.field_11034);
        assertEquals(new Game.Used(class_1269.field_5811, class_1269.field_5811), side);
        assertFalse(at(g, 0, 64, 0).isTerminalRunning());
        assertNull(g.client.field_1755);

        // A null side counts as the front: the client and server results differ, the terminal
        // starts and the focus screen opens.
        Game.Used front = g.use(P, null);
        assertEquals(new Game.Used(class_1269.field_5812, class_1269.field_21466), front);
        assertTrue(at(g, 0, 64, 0).isTerminalRunning());
        assertInstanceOf(TerminalFocusScreen.class, g.client.field_1755);

        // Closing the screen first means the next instanceof check can only pass on a screen
        // opened by the second use.
        g.client.method_1507(null);
        g.run("place 5 64 0 south", "place 6 64 0 south"); // controller: lowest X of the top row
        // Using the right-hand block of the pair starts the block at x 5 instead, and still opens
        // the focus screen.
        g.use(new class_2338(6, 64, 0), null);
        assertTrue(at(g, 5, 64, 0).isTerminalRunning());
        assertFalse(at(g, 6, 64, 0).isTerminalRunning());
        assertInstanceOf(TerminalFocusScreen.class, g.client.field_1755);
    }

    @Test
    void serverRefusesWhenDisabledOnDedicatedOrWithoutHuornUse() {
        // Refusal is checked twice: first on a dedicated game with servers disabled, then on a
        // game that is not dedicated whose player has op level 0.
        HuornConfig.getInstance().server.enableOnServers = false;
        g = TestGame.start(true, 4);
        // TestGame.run captures what the commands print, which is where both the message and the
        // server result appear.
        String out = TestGame.run(g, "place 0 64 0 south", "use 0 64 0");
        assertTrue(out.contains("Terminals are disabled on this server."), out);
        assertTrue(out.contains("server FAIL"), out);
        // Ended here because g is reassigned next and @AfterEach only ends the last game.
        TestGame.end(g);

        // Not dedicated, so the server switch plays no part and only the missing permission can
        // refuse.
        g = TestGame.start(false, 0);
        out = TestGame.run(g, "place 0 64 0 south", "use 0 64 0");
        assertTrue(out.contains("You don't have permission to use terminals."), out);
        assertTrue(out.contains("server FAIL"), out);
    }

    @Test
    void perPlayerLimitRefusesTheNextTerminal() {
        // The old limit is saved so the finally block can restore it for the other tests that
        // share the config.
        int before = HuornConfig.getInstance().server.maxTerminalsPerPlayer;
        HuornConfig.getInstance().server.maxTerminalsPerPlayer = 1;
        try {
            g = TestGame.start(false, 4);
            // With a limit of 1, the first use starts a terminal and the second use is refused.
            String out = TestGame.run(g, "place 0 64 0 south", "place 3 64 0 south", "use 0 64 0", "use 3 64 0");
            assertTrue(at(g, 0, 64, 0).isTerminalRunning());
            assertFalse(at(g, 3, 64, 0).isTerminalRunning());
            // The refused start added no session for the player.
            assertEquals(1, TerminalManager.getInstance().getPlayerCount(g.player.method_5667()));
            assertTrue(out.contains("Terminal limit reached for Player"), out);
        } finally {
            HuornConfig.getInstance().server.maxTerminalsPerPlayer = before;
        }
    }

    @Test
    void breakingStopsTheTerminalAndAuditsDisconnect(@TempDir Path dir) throws Exception {
        g = TestGame.start(false, 4);
        g.run("place 0 64 0 south", "use 0 64 0");
        // Kept so that after the break the test can check that this exact terminal was closed.
        NativeTerminal t = at(g, 0, 64, 0).getTerminal();
        // A second player uses the running terminal; the starter's session is the one that ends.
        at(g, 0, 64, 0).onPlayerInteract(new class_746(g.clientLevel, UUID.randomUUID(), "Other", g.player.field_3944));
        // A terminal parked by an unload and not picked up again is stopped by the break too.
        g.run("place 3 64 0 south", "use 3 64 0", "reload 3 64 0");
        // The player holds two sessions: the running one at x 0 and the one parked by the reload
        // at x 3.
        assertEquals(2, TerminalManager.getInstance().getPlayerCount(g.player.method_5667()));
        Path audit = dir.resolve("audit.log");
        NativeTerminal.nativeInitAudit(audit.toString()); // the mod opened its log on the first start
        // Breaking the running block closes its terminal and leaves the player with one session.
        g.run("break 0 64 0");
        assertTrue(t.isClosed());
        assertEquals(1, TerminalManager.getInstance().getPlayerCount(g.player.method_5667()));
        // Breaking the block whose terminal is parked removes the last session.
        g.run("break 3 64 0");
        assertEquals(0, TerminalManager.getInstance().getPlayerCount(g.player.method_5667()));
        // After both breaks there is no block entity at P, the manager holds no sessions, and the
        // audit log holds a DISCONNECT event.
        assertNull(g.clientLevel.method_8321(P));
        assertEquals(0, TerminalManager.getInstance().getTotalCount());
        assertTrue(Files.readString(audit).contains("\"event\":\"DISCONNECT\""), Files.readString(audit));
    }

    @Test
    void reloadReusesTheParkedTerminalAndClientStopClosesIt() {
        g = TestGame.start(false, 4);
        g.run("place 0 64 0 south", "use 0 64 0");
        TerminalBlockEntity first = at(g, 0, 64, 0);
        NativeTerminal t = first.getTerminal();
        // The reload replaces the block entity with a new one that is not running, while the old
        // terminal stays open, parked for reuse.
        g.run("reload 0 64 0");
        TerminalBlockEntity second = at(g, 0, 64, 0);
        assertNotSame(first, second);
        assertFalse(second.isTerminalRunning());
        assertFalse(t.isClosed());

        // Using the new entity picks up the parked terminal instead of starting a new one, so the
        // total stays at 1.
        g.use(P, null);
        assertSame(t, second.getTerminal());
        assertEquals(1, TerminalManager.getInstance().getTotalCount());

        g.run("reload 0 64 0", "quit"); // parked again, then the client stops
        // Stopping the client closes the parked terminal and empties the manager.
        assertTrue(t.isClosed());
        assertEquals(0, TerminalManager.getInstance().getTotalCount());
    }
}

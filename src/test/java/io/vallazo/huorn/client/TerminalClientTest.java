/*
 * Runs a Game end to end, from client input to a real shell and back to what gets drawn. Keys,
 * typed text and pastes go in through g.run commands. Their effect is checked through files the
 * shell writes, which are polled with TestGame.await until they appear. Screens are checked by
 * their class and drawn strings, and block rendering by the quads and textures QuadRecorder keeps
 * for each position.
 */
package io.vallazo.huorn.client;

import static io.vallazo.huorn.client.TestGame.await;
import static org.junit.jupiter.api.Assertions.*;

import io.vallazo.huorn.client.screen.TerminalFocusScreen;
import io.vallazo.huorn.client.screen.TerminalScreen;
import io.vallazo.stubs.client.Game;
import io.vallazo.stubs.client.QuadRecorder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2338;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Input through the screens and hooks to a real shell, the screens themselves, and the block renderer. */
class TerminalClientTest {
    /**
     * Ended after each test, so the shells started here are stopped.
     */
    Game g;

    @AfterEach
    void end() { TestGame.end(g); }

    /**
     * Returns the stripped file text, or an empty string when the file is missing or unreadable,
     * so await can poll the condition before the shell has written anything.
     */
    static String read(Path p) {
        try { return Files.exists(p) ? Files.readString(p).strip() : ""; } catch (Exception e) { return ""; }
    }

    @Test
    void typedTextSpecialKeysAndPasteReachTheShell(@TempDir Path dir) throws Exception {
        g = TestGame.start(false, 4);
        g.run("place 0 64 0 south", "use 0 64 0");
        // Each input writes to its own file in the temp dir, so the three paths are checked
        // separately.
        Path a = dir.resolve("a"), b = dir.resolve("b"), c = dir.resolve("c");
        // Ctrl+A goes to the line start, Left moves back one, Enter runs the line.
        g.run("type cho typed > " + a, "key a ctrl", "type e", "key ENTER");
        // The line is typed as "echo > b q"; LEFT puts the cursor before q, so p is inserted there
        // and "echo > b pq" writes pq, with the escaped \n ending the line.
        g.run("type echo > " + b + " q", "key LEFT", "type p\\n");
        // Paste sends the whole text at once, newline included.
        g.run("paste echo pasted > " + c + "\\n");
        // The shell runs asynchronously, so all three files are awaited together, and the failure
        // message shows all three contents.
        assertTrue(await(g, () -> read(a).equals("typed") && read(b).equals("pq") && read(c).equals("pasted")),
                read(a) + "|" + read(b) + "|" + read(c));
    }

    @Test
    void escClosesAndF12OpensTheFullScreen() {
        g = TestGame.start(false, 4);
        g.run("place 0 64 0 south", "use 0 64 0");
        g.tick();
        assertInstanceOf(TerminalFocusScreen.class, g.client.field_1755);
        // The focus screen's hint line includes the 80x24 grid size.
        assertEquals(List.of("[ESC] Exit Terminal  |  [F12] Full Screen  |  80x24"), g.screenStrings());
        g.run("key F12");
        g.tick();
        assertInstanceOf(TerminalScreen.class, g.client.field_1755);
        assertEquals(List.of("[ESC] Close Terminal"), g.screenStrings());
        // A window resize runs init again: the texture of the first run is released.
        class_332 gfx = new class_332();
        g.client.field_1755.method_25394(gfx, 0, 0, 0f);
        // Takes the texture of the second recorded op, a Blit, and looks it up through
        // method_1531().getTexture, so the check after init can see whether its image is still
        // there.
        class_1043 first = g.client.method_1531().getTexture(((class_332.Blit) gfx.ops().get(1)).texture());
        g.client.field_1755.init(g.client, 640, 360);
        assertNull(first.image());
        g.run("key ESCAPE");
        assertNull(g.client.field_1755);
        // From a focus screen opened by a fresh use, the name ESC closes it too.
        g.run("use 0 64 0", "key ESC");
        assertNull(g.client.field_1755);
    }

    @Test
    void wallShowsSlicesOfOneTextureAndIdleBlockShowsRain() throws Exception {
        g = TestGame.start(false, 4);
        // Four blocks form a 2x2 wall at x 0-1, y 64-65, while the fifth block at x 5 stands alone
        // and stays idle.
        g.run("place 0 64 0 south", "place 1 64 0 south", "place 0 65 0 south", "place 1 65 0 south", "place 5 64 0 south");
        g.tick();
        // The idle block's texture is 48 pixels wide; the loop below reads its full 48x32 area.
        class_1011 rain = image(g.lastQuad(new class_2338(5, 64, 0)));
        assertEquals(48, rain.method_4307());
        Set<Integer> greens = new HashSet<>();
        for (int y = 0; y < 32; y++) for (int x = 0; x < 48; x++) {
            int abgr = rain.method_4315(x, y);
            // The mask keeps every byte except green (bits 8-15), so red and blue must be zero and
            // alpha must be full.
            assertEquals(0xFF000000, abgr & 0xFFFF00FF); // only green, opaque
            greens.add(abgr >> 8 & 0xFF);
        }
        // The rain needs some bright green (200 or more) and more than five distinct green levels,
        // so a flat fill would fail.
        assertTrue(greens.stream().anyMatch(v -> v >= 200) && greens.size() > 5, greens.toString());

        // Using any member of the wall starts the terminal for the whole group.
        g.run("use 1 64 0");
        g.tick();
        // Facing north, the viewer's left is +X: (1,65) shows the top-left quarter.
        int[][] expect = {{1, 65, 0, 0}, {0, 65, 1, 0}, {1, 64, 0, 1}, {0, 64, 1, 1}};
        Set<Object> textures = new HashSet<>();
        for (int[] e : expect) {
            QuadRecorder.Quad q = g.lastQuad(new class_2338(e[0], e[1], 0));
            textures.add(q.renderType().texture());
            // Starting from inverted bounds lets the min/max loop find the quad's UV rectangle.
            float u0 = 1, v0 = 1, u1 = 0, v1 = 0;
            for (QuadRecorder.Vertex v : q.vertices()) {
                u0 = Math.min(u0, v.u()); v0 = Math.min(v0, v.v()); u1 = Math.max(u1, v.u()); v1 = Math.max(v1, v.v());
            }
            assertArrayEquals(new float[] {e[2] / 2f, e[3] / 2f, e[2] / 2f + .5f, e[3] / 2f + .5f}, new float[] {u0, v0, u1, v1});
        }
        // All four quads sample one shared texture.
        assertEquals(1, textures.size());
        // That texture is as wide as the pixel width reported by the entity at (0, 65).
        assertEquals(TestGame.at(g, 0, 65, 0).getPixelWidth(), image(g.lastQuad(new class_2338(0, 64, 0))).method_4307());

        // Once the shell has exited, every member (the controller too) shows the 48x32 rain again.
        g.run("type exit\\n");
        // Waits until the exit reaches the controller of the group that contains (0, 65).
        assertTrue(await(g, () -> !TestGame.at(g, 0, 65, 0).getController().isTerminalRunning()));
        g.tick();
        for (int[] e : expect) assertEquals(48, image(g.lastQuad(new class_2338(e[0], e[1], 0))).method_4307());
    }

    /**
     * Looks up the image behind a quad's texture through the client.
     */
    private class_1011 image(QuadRecorder.Quad q) {
        return g.client.method_1531().getTexture(q.renderType().texture()).image();
    }
}

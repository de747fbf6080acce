// Host: the stand-in game client. Loads the mod, starts its server (integrated; --dedicated makes it say it
// is dedicated), one world seen by server and client, one player, and runs 20 ticks a second; typed lines
// on standard input act as the player (see README). Nothing is drawn to a window: renderers' quads and
// screens' strings are recorded, and `shot` writes a block's picture as PNG.
package io.vallazo.stubs.client;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.client.ClientRawInputEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.client.rendering.BlockEntityRendererRegistry;

import io.vallazo.stubs.loader.ModLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5455;
import net.minecraft.class_5614;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7924;
import net.minecraft.class_827;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public class Game {
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240; // an 854x480 window at GUI scale 2
    private static final String PLACED_BLOCK = "huorn:terminal_block";
    private static final int FULL_BRIGHT = 0x00F000F0, NO_OVERLAY = 10 << 16;

    public final class_310 client;
    public final MinecraftServer server;
    public final class_3222 serverPlayer;
    public final class_638 clientLevel;
    public final class_746 player;
    private final Map<class_2591<?>, class_827<?>> renderers = new HashMap<>();
    private final Map<class_2338, QuadRecorder.Quad> lastQuads = new HashMap<>();
    private List<String> screenStrings = List.of();
    private class_437 screenDrawn; // the screen that drew screenStrings
    private long ticks;

    /** The client, its server (started), one world and one player. The mod must be loaded already. */
    public Game(boolean dedicated, int opLevel) {
        client = new class_310(GUI_WIDTH, GUI_HEIGHT);
        server = new MinecraftServer(dedicated);
        server.start();
        String name = "Player";
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        serverPlayer = server.createPlayer(name, uuid, opLevel);
        clientLevel = new class_638();
        player = new class_746(clientLevel, uuid, name, new class_634(server, serverPlayer));
        client.field_1687 = clientLevel;
        client.field_1724 = player;
    }

    public static void main(String[] args) throws InterruptedException {
        String platform = "fabric";
        boolean dedicated = false;
        int op = 4;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--loader" -> platform = args[++i];
                case "--dedicated" -> dedicated = true;
                case "--op" -> op = Integer.parseInt(args[++i]);
                default -> { }
            }
        }
        ModLoader.load(platform, true);
        Game game = new Game(dedicated, op);
        System.out.println("Game started (" + platform + (dedicated ? ", dedicated server" : "") + ", op level " + op
                + "). Type lines: /<command>, console <command>, place, use, break, reload, type, key, paste, scroll, screen, shot, quit.");
        int code = game.runConsole();
        System.exit(code);
    }

    /** Reads standard input on its own thread; lines run on this (the game) thread between ticks. Returns the exit code. */
    public int runConsole() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.out.println("Input closed: " + e);
            }
            lines.add("quit"); // end of input ends the game
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        try {
            while (client.isRunning()) {
                for (String line; client.isRunning() && (line = lines.poll()) != null; ) runLine(line);
                if (!client.isRunning()) break;
                tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                else if (wait < -1_000_000_000L) next = System.nanoTime(); // far behind: don't catch up
            }
        } catch (RuntimeException | Error e) {
            System.out.println("The game crashed:");
            e.printStackTrace(System.out);
            client.method_1592();
            return 1;
        }
        awaitDestroyThreads();
        return 0;
    }

    /** Lets terminals closed on stop finish their teardown (it runs on daemon threads) before the process exits. */
    private static void awaitDestroyThreads() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("huorn-destroy")) t.join(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    // ---- one tick and one frame ----

    public void tick() {
        // Server and client tick one after the other on this one thread, unlike Minecraft, where
        // the integrated server runs on a thread of its own.
        server.tick();
        clientLevel.tickBlockEntities();
        for (ClientTickEvent.Client l : ClientTickEvent.CLIENT_POST.listeners()) l.tick(client);
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(client);
        ticks++;
        // A frame is drawn after every tick with partial tick 0, where Minecraft draws frames at
        // its own rate between ticks.
        frame();
    }

    public void tick(int n) {
        for (int i = 0; i < n && client.isRunning(); i++) tick();
    }

    /** Block-entity renderers for each client block entity, then the HUD, then the open screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void frame() {
        for (class_2586 be : new ArrayList<>(clientLevel.blockEntities().values())) {
            if (be.isRemoved()) continue;
            class_827 renderer = renderer(be.getType());
            if (renderer == null) continue;
            QuadRecorder buffers = new QuadRecorder();
            // Every block entity is drawn at full light with no overlay, unlike Minecraft, which
            // passes the light at the block's position.
            renderer.method_3569(be, 0f, new class_4587(), buffers, FULL_BRIGHT, NO_OVERLAY);
            List<QuadRecorder.Quad> quads = buffers.quads();
            if (!quads.isEmpty()) lastQuads.put(be.method_11016(), quads.get(quads.size() - 1));
        }
        class_332 hud = new class_332();
        for (ClientGuiEvent.RenderHud l : ClientGuiEvent.RENDER_HUD.listeners()) l.renderHud(hud, 0f);
        class_437 screen = client.field_1755;
        if (screen != null) {
            class_332 g = new class_332();
            // The screen is drawn with the mouse at 0,0, unlike Minecraft, which passes the real
            // mouse position.
            screen.method_25394(g, 0, 0, 0f);
            screenStrings = g.strings();
        } else {
            screenStrings = List.of();
        }
        screenDrawn = screen;
    }

    /** Renderers are made once per block-entity type, from the providers registered with Architectury. */
    private class_827<?> renderer(class_2591<?> type) {
        class_827<?> r = renderers.get(type);
        if (r == null) {
            @SuppressWarnings("unchecked") class_5614<class_2586> provider = (class_5614<class_2586>) BlockEntityRendererRegistry.providers().get(type);
            if (provider == null) return null;
            r = provider.create(new class_5614.class_5615());
            renderers.put(type, r);
        }
        return r;
    }

    // ---- typed lines ----

    /** Runs typed lines in order; problems with a line are printed, not thrown. */
    public void run(String... lines) {
        for (String line : lines) runLine(line);
    }

    private void runLine(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        try {
            if (trimmed.startsWith("/")) {
                server.runCommand(serverPlayer, trimmed.substring(1));
                return;
            }
            String[] w = trimmed.split("\\s+");
            String rest = line.stripLeading().length() > w[0].length() ? line.stripLeading().substring(w[0].length() + 1) : "";
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "console" -> server.runConsoleCommand(rest.strip());
                case "place" -> place(pos(w, 1), direction(w[4]));
                case "use" -> use(pos(w, 1), w.length > 4 ? direction(w[4]) : null);
                case "break" -> breakBlock(pos(w, 1));
                case "reload" -> reload(pos(w, 1));
                case "type" -> type(rest);
                case "key" -> key(w);
                case "paste" -> paste(rest);
                case "scroll" -> scroll(Double.parseDouble(w[1]));
                case "screen" -> printScreen();
                case "shot" -> shot(pos(w, 1), Path.of(w[4]));
                case "quit", "exit", "stop" -> client.method_1592();
                default -> System.out.println("Unknown line: " + trimmed);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Missing arguments: " + trimmed);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }

    private static class_2338 pos(String[] w, int i) {
        return new class_2338(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private static class_2350 direction(String name) {
        for (class_2350 d : class_2350.values()) if (d.toString().equalsIgnoreCase(name)) return d;
        throw new IllegalArgumentException("Unknown direction: " + name);
    }

    /** The player, looking `look`, places a terminal: on the server, then the client gets the block and its entity's update tag. */
    public void place(class_2338 pos, class_2350 look) {
        if (look.method_10166() == class_2350.class_2351.field_11052) throw new IllegalArgumentException("LOOK is north, south, east or west");
        class_2248 block = class_5455.BUILTIN.method_30530(class_7924.field_41254).get(new class_2960(PLACED_BLOCK));
        if (block == null) throw new IllegalArgumentException("No block " + PLACED_BLOCK + " is registered");
        class_2680 state = block.method_9605(new class_1750(look));
        if (state == null) {
            System.out.println("The block can't be placed there");
            return;
        }
        server.getLevel().setBlock(pos, state);
        clientLevel.setBlock(pos, state);
        class_2586 serverBe = server.getLevel().method_8321(pos);
        class_2586 clientBe = clientLevel.method_8321(pos);
        // The client entity gets the server's update tag in this same call, where Minecraft sends
        // it in a packet.
        if (serverBe != null && clientBe != null) clientBe.method_11014(serverBe.method_16887());
        System.out.println("Placed " + state + " at " + pos.method_23854());
    }

    /** A right click on `face` (default: the block's front): client side first, then the server, as the game does. */
    public record Used(class_1269 client, class_1269 server) {}

    public Used use(class_2338 pos, class_2350 face) {
        class_2680 clientState = clientLevel.method_8320(pos);
        if (face == null) face = front(clientState);
        // Client and server both handle the click in this one call; in Minecraft the server
        // handles it only when the client's packet arrives.
        class_1269 c = clientState.method_26204().method_9534(clientState, clientLevel, pos, player, class_1268.field_5808, new class_3965(face));
        class_2680 serverState = server.getLevel().method_8320(pos);
        class_1269 s = serverState.method_26204().method_9534(serverState, server.getLevel(), pos, serverPlayer, class_1268.field_5808, new class_3965(face));
        System.out.println("Used " + pos.method_23854() + " on its " + face + " face: client " + name(c) + ", server " + name(s));
        return new Used(c, s);
    }

    private static String name(class_1269 r) {
        return switch (r) {
            case field_5812 -> "SUCCESS";
            case field_21466 -> "CONSUME";
            case field_5811 -> "PASS";
            case field_5814 -> "FAIL";
        };
    }

    private static class_2350 front(class_2680 state) {
        try {
            return state.method_11654(class_2741.field_12481);
        } catch (IllegalArgumentException noFacing) {
            return class_2350.field_11043;
        }
    }

    /** The player breaks the block: the client removes it, then the server. */
    public void breakBlock(class_2338 pos) {
        clientLevel.removeBlock(pos);
        server.getLevel().removeBlock(pos);
        lastQuads.remove(pos);
        System.out.println("Broke " + pos.method_23854());
    }

    /** The client's chunk unloads and loads again: setRemoved, then a new block entity from the saved tag. */
    public void reload(class_2338 pos) {
        class_2487 tag = clientLevel.unloadBlockEntity(pos);
        if (tag == null) throw new IllegalArgumentException("No block entity at " + pos.method_23854());
        class_2586 be = clientLevel.reloadBlockEntity(pos, tag);
        System.out.println("Reloaded " + pos.method_23854() + (be == null ? ": no block entity came back" : ""));
    }

    /** Characters to the open screen; `\n` is Enter and `\t` Tab (key presses), `\\` a backslash. */
    public void type(String text) {
        if (client.field_1755 == null) System.out.println("No screen is open; the text goes nowhere");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length()) {
                char esc = text.charAt(++i);
                if (esc == 'n') { keyPress(GLFW.GLFW_KEY_ENTER, 0); continue; }
                if (esc == 't') { keyPress(GLFW.GLFW_KEY_TAB, 0); continue; }
                if (esc != '\\') i--; // not an escape: the backslash is typed as is
            }
            if (client.field_1755 != null) client.field_1755.method_25400(ch, 0);
        }
    }

    private void key(String[] w) {
        int mods = 0;
        for (int i = 2; i < w.length; i++) mods |= Keys.modifier(w[i]);
        keyPress(Keys.code(w[1]), mods);
    }

    /** A key press: the raw KEY_PRESSED hooks first (one may stop it), then the open screen. */
    public void keyPress(int keyCode, int modifiers) {
        for (ClientRawInputEvent.KeyPressed l : ClientRawInputEvent.KEY_PRESSED.listeners()) {
            EventResult r = l.keyPressed(client, keyCode, 0, GLFW.GLFW_PRESS, modifiers);
            if (r.interruptsFurtherEvaluation()) return;
        }
        if (client.field_1755 != null) client.field_1755.method_25404(keyCode, 0, modifiers);
    }

    /** Sets the clipboard, then Ctrl+V. */
    public void paste(String text) {
        client.field_1774.setClipboard(text.replace("\\n", "\n"));
        keyPress(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
    }

    /** The wheel: the raw MOUSE_SCROLLED hooks first, then the open screen. */
    public void scroll(double delta) {
        for (ClientRawInputEvent.MouseScrolled l : ClientRawInputEvent.MOUSE_SCROLLED.listeners()) {
            if (l.mouseScrolled(client, delta).interruptsFurtherEvaluation()) return;
        }
        // The wheel always acts at the middle of the GUI, not at a mouse position.
        if (client.field_1755 != null) client.field_1755.method_25401(GUI_WIDTH / 2.0, GUI_HEIGHT / 2.0, delta);
    }

    private void printScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("Screen: none");
            return;
        }
        System.out.println("Screen: " + screen.getClass().getName());
        if (screenDrawn != screen) System.out.println("  (not drawn yet)");
        else for (String s : screenStrings) System.out.println("  \"" + s + "\"");
    }

    /** Writes the picture the block renderer last put on that block (its last quad's texture over the quad's UVs). */
    public void shot(class_2338 pos, Path file) {
        QuadRecorder.Quad quad = lastQuads.get(pos);
        if (quad == null) throw new IllegalArgumentException("Nothing has been rendered at " + pos.method_23854());
        class_2960 id = quad.renderType().texture();
        class_1043 texture = client.method_1531().getTexture(id);
        class_1011 image = texture == null ? null : texture.image();
        if (image == null) throw new IllegalArgumentException("The texture " + id + " is gone (closed)");
        try {
            Shot.write(quad, image, normal(quad), file);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Cannot write " + file + ": " + e.getMessage());
        }
        System.out.println("Wrote " + file + " from " + id + " (" + image.method_4307() + "x" + image.method_4323() + ")");
    }

    /** The side a quad shows (counter-clockwise winding, as the GPU takes it). */
    static Vector3f normal(QuadRecorder.Quad quad) {
        Vector3f a = quad.vertices().get(0).pos(), b = quad.vertices().get(1).pos(), c = quad.vertices().get(2).pos();
        return new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
    }

    // ---- for tests and callers in the same JVM ----

    public long ticks() {
        return ticks;
    }

    public List<String> screenStrings() {
        return screenDrawn == client.field_1755 ? screenStrings : List.of();
    }

    public QuadRecorder.Quad lastQuad(class_2338 pos) {
        return lastQuads.get(pos);
    }

    public class_1937 serverLevel() {
        return server.getLevel();
    }
}

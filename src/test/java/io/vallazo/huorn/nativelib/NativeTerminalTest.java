/*
 * Loads the native library once, then checks NativeTerminal against real shells. It covers how
 * text is drawn into the pixel buffer, resizing, liveness, the command blocklist and audit log,
 * the docker backend, and refusals at creation. Shells run asynchronously, so tests poll with
 * await, which keeps calling pollPty until a condition holds. Settings come from
 * config/huorn.json, which is removed before and after each test, so a test starts from the
 * defaults unless it writes its own file with config(). audit() points the audit log into the temp
 * dir.
 */
package io.vallazo.huorn.nativelib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The native library through NativeTerminal, on real shells, as the mod uses it. */
class NativeTerminalTest {
    /**
     * The settings file, relative to the working directory, which the library reads again at each
     * create.
     */
    static final Path CONFIG = Path.of("config/huorn.json");

    @TempDir Path dir;

    /**
     * System.load must run before any native method is called; NativeLoader extracts the file only
     * once per JVM.
     */
    @BeforeAll
    static void load() { NativeLoader.load(); }

    @BeforeEach
    @AfterEach
    void defaultConfig() throws Exception { Files.deleteIfExists(CONFIG); }

    static void config(String json) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    /** Polls the terminal until the condition holds; false after 5 s. */
    static boolean await(NativeTerminal t, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            // Each round polls before testing, so output produced since the last round is taken in
            // first.
            t.pollPty();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static int[] pixels(NativeTerminal t) {
        // The dimensions are pixel width, pixel height, columns and rows, as the resize test shows
        // (40x12 cells at size 14 give 400x144).
        int[] d = t.getDimensions();
        // Four bytes per pixel, in a direct buffer for the native side to fill.
        ByteBuffer b = ByteBuffer.allocateDirect(d[0] * d[1] * 4);
        t.getPixelData(b);
        int[] px = new int[d[0] * d[1]];
        // ByteBuffer reads big-endian by default, which is why the first byte lands in the top
        // bits.
        for (int i = 0; i < px.length; i++) px[i] = b.getInt(i * 4);  // R, G, B, A from the top byte
        return px;
    }

    /** the pixels of cells [c0, c1) of a row, cells being 10 x 12 at font size 14 */
    static int[] cells(NativeTerminal t, int row, int c0, int c1) {
        int[] px = pixels(t);
        int w = t.getDimensions()[0];
        // A text row covers pixel lines row*12 to row*12+11, and within each line x runs from
        // c0*10 to c1*10; for example, row 1 with cells 0-5 takes y 12-23 and x 0-49.
        return java.util.stream.IntStream.range(row * 12, row * 12 + 12)
                .flatMap(y -> Arrays.stream(px, y * w + c0 * 10, y * w + c1 * 10)).toArray();
    }

    /**
     * A pixel is light when red, green or blue exceeds 150; the alpha byte is ignored.
     */
    static boolean light(int rgba) { return (rgba >>> 24) > 150 || (rgba >>> 16 & 255) > 150 || (rgba >>> 8 & 255) > 150; }

    static boolean dark(int rgba) {
        int r = rgba >>> 24, g = rgba >>> 16 & 255, b = rgba >>> 8 & 255;
        // A pixel is dark when each channel is below 40 and blue is not below red.
        return r < 40 && g < 40 && b < 40 && b >= r;
    }

    static long lightCount(int[] px) { return Arrays.stream(px).filter(NativeTerminalTest::light).count(); }

    Path audit(String name) {
        // Points the library's audit log at a file under the temp dir.
        Path p = dir.resolve("logs/" + name);
        NativeTerminal.nativeInitAudit(p.toString());
        return p;
    }

    static String read(Path p) throws Exception { return Files.exists(p) ? Files.readString(p) : ""; }

    @Test
    void typedCommandOutputReachesThePixels() throws Exception {
        // 80x24 cells at font size 14, with an empty shell argument, started in the temp dir.
        try (NativeTerminal t = new NativeTerminal(80, 24, 14f, "", dir.toString(), "plain")) {
            t.sendText("clear; echo hello\n");
            // after clear the output "hello" is row 0: light in its five cells, dark after them
            assertTrue(await(t, () -> lightCount(cells(t, 0, 0, 5)) > 20 && lightCount(cells(t, 0, 5, 80)) == 0
                    && lightCount(cells(t, 1, 0, 80)) > 0), "hello not drawn on row 0");
            // Row 5 holds no output after the clear, so only background may show there.
            int[] rest = cells(t, 5, 0, 80);
            assertTrue(Arrays.stream(rest).allMatch(NativeTerminalTest::dark), "background not very dark");
            // Different glyphs must differ in pixels, so text is not drawn as uniform blocks.
            assertFalse(Arrays.equals(cells(t, 0, 0, 1), cells(t, 0, 1, 2)), "h and e drawn alike");
        }
    }

    @Test
    void resizeGrowsThePixelsAndTellsTheShell() throws Exception {
        try (NativeTerminal t = new NativeTerminal(40, 12, 14f, "", dir.toString(), "plain")) {
            // At size 14 a cell is 10x12 pixels, so 40x12 cells give 400x144, and resizing to
            // 120x40 gives 1200x480.
            assertArrayEquals(new int[] {400, 144, 40, 12}, t.getDimensions());
            t.resize(120, 40);
            assertArrayEquals(new int[] {1200, 480, 120, 40}, t.getDimensions());
            // stty prints rows then columns, so the shell sees the new size as 40 120.
            t.sendText("stty size > size.txt\n");
            Path size = dir.resolve("size.txt");
            assertTrue(await(t, () -> { try { return read(size).equals("40 120\n"); } catch (Exception e) { return false; } }));
        }
        // Font size 28 doubles the cell to 20x24, so 80x24 cells give 1600x576.
        try (NativeTerminal big = new NativeTerminal(80, 24, 28f, "", "", "plain")) {
            assertArrayEquals(new int[] {1600, 576, 80, 24}, big.getDimensions());
        }
    }

    @Test
    void idlePollKeepsALiveShellAndAnExitedOneIsNotAlive() throws Exception {
        try (NativeTerminal t = new NativeTerminal(80, 24, 14f, "", "", "plain")) {
            // First waits out the prompt: pollPty keeps returning true while new output arrives
            // and returns false once it stops.
            assertTrue(await(t, () -> !t.pollPty()), "the prompt never stopped coming");
            assertFalse(t.pollPty(), "a poll without new output returns false");
            assertTrue(t.isAlive(), "an idle shell is alive");
            t.sendText("exit\n");
            // isAlive turns false only after the shell has actually exited, so the change is
            // awaited.
            assertTrue(await(t, () -> !t.isAlive()), "the exited shell is still reported alive");
        }
    }

    @Test
    void blockedLineIsNotRunAndIsAudited() throws Exception {
        // The entry "touch blocked" matches the first line but not the second.
        config("{\"security\":{\"commandBlocklist\":[\"touch blocked\"]}}");
        Path log = audit("blocked.log");
        try (NativeTerminal t = new NativeTerminal(80, 24, 14f, "", dir.toString(), "plain")) {
            t.sendText("touch blocked.txt\n");
            t.sendText("touch allowed.txt\n");
            // Waiting for the second file means the first line, sent earlier, has already been
            // dealt with when blocked.txt is checked.
            assertTrue(await(t, () -> Files.exists(dir.resolve("allowed.txt"))), "the next line did not run");
            assertFalse(Files.exists(dir.resolve("blocked.txt")), "the blocked line ran");
            // The BLOCKED event carries the terminal's handle and the full line.
            assertTrue(read(log).contains("\"event\":\"BLOCKED\",\"handle\":" + t.getHandle() + ",\"command\":\"touch blocked.txt\"}"), read(log));
        }
    }

    @Test
    void commandsAreAuditedWhenLogCommandsIsOn() throws Exception {
        // No config file is written here, so logCommands keeps its default, under which each line
        // is recorded.
        Path log = audit("commands.log");
        try (NativeTerminal t = new NativeTerminal(80, 24, 14f, "", dir.toString(), "plain")) {
            t.sendText("echo \"one\" > one.txt\n");
            assertTrue(await(t, () -> Files.exists(dir.resolve("one.txt"))));
            // Quotes in the command appear escaped in the JSON line.
            assertTrue(read(log).contains("\"event\":\"COMMAND\",\"handle\":" + t.getHandle() + ",\"command\":\"echo \\\"one\\\" > one.txt\"}"), read(log));
        }
        // With logCommands false, a line that does run leaves no trace in the same log.
        config("{\"security\":{\"auditLog\":{\"logCommands\":false}}}");
        try (NativeTerminal t = new NativeTerminal(80, 24, 14f, "", dir.toString(), "plain")) {
            t.sendText("echo two > two.txt\n");
            assertTrue(await(t, () -> Files.exists(dir.resolve("two.txt"))));
            assertFalse(read(log).contains("two.txt"), "logCommands false still audits");
        }
    }

    @Test
    void auditLineHasTheFieldsAuditCommandReads() throws Exception {
        // Missing nested folders in the log path; both writes below still land in that file.
        Path log = audit("deep/er/audit.log");
        // An event with a handle puts the handle right after the event and then the fields of the
        // given JSON object, while the global event has no handle.
        NativeTerminal.nativeAuditEvent(42, "CONNECT",
                "{\"player\":\"u-1\",\"name\":\"Alex\",\"backend\":\"plain\",\"location\":\"1, 64, 2\"}");
        NativeTerminal.nativeAuditEventGlobal("ADMIN_KILL", "{\"admin\":\"Server\",\"target\":\"Alex\"}");
        String[] lines = read(log).split("\n");
        // Each line starts with an ISO-8601 UTC timestamp to the second.
        String ts = "\\{\"ts\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\",";
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches(ts + "\"event\":\"CONNECT\",\"handle\":42,\"player\":\"u-1\",\"name\":\"Alex\","
                + "\"backend\":\"plain\",\"location\":\"1, 64, 2\"}"), lines[0]);
        assertTrue(lines[1].matches(ts + "\"event\":\"ADMIN_KILL\",\"admin\":\"Server\",\"target\":\"Alex\"}"), lines[1]);
    }

    @Test
    void dockerBackendRunsThroughTheStandIn() throws Exception {
        // Docker settings that the docker terminal's first line must echo back.
        config("{\"backends\":{\"docker\":{\"image\":\"alpine:3\",\"memoryLimit\":\"512m\",\"cpuLimit\":1.5,"
                + "\"networkEnabled\":false,\"mountPaths\":[\"/srv\"]}}}");
        // The line expected first in the docker terminal, listing the image, limits, network and
        // mounts from the config.
        String line = "[docker stand-in] image alpine:3, memory 512m, cpus 1.5, network none, mounts: /srv:/srv";
        try (NativeTerminal d = new NativeTerminal(120, 24, 14f, "/bin/sh", dir.toString(), "docker");
             NativeTerminal ref = new NativeTerminal(120, 24, 14f, "", "", "plain")) {
            int n = line.length();
            // At least 100 light pixels across the first n cells of row 0 mean the first line has
            // been drawn.
            assertTrue(await(d, () -> lightCount(cells(d, 0, 0, n)) > 100), "no first line");
            d.sendText("echo \"$PWD $TERM\" > where.txt\n");
            assertTrue(await(d, () -> Files.exists(dir.resolve("where.txt"))), "no shell in the container");
            // The shell inside runs in the temp dir, with TERM set to xterm-256color.
            assertEquals(dir + " xterm-256color\n", read(dir.resolve("where.txt")));
            // the stand-in's first line, drawn the same as the same text printed by another shell
            ref.sendText("clear; printf '%s\\n' '" + line + "'; sleep 10\n");
            // Comparing n + 1 cells also requires the cell after the text to match in both
            // terminals.
            assertTrue(await(ref, () -> Arrays.equals(cells(ref, 0, 0, n + 1), cells(d, 0, 0, n + 1))),
                    "docker's first line differs from: " + line);
        }
    }

    /** Started in a JVM whose PATH has no docker command. */
    public static class NoDocker {
        /**
         * Prints CREATED, or REFUSED with the message, so the parent test can read the outcome
         * from stdout.
         */
        public static void main(String[] args) {
            try {
                new NativeTerminal(80, 24, 14f, "/bin/bash", "/", "docker").close();
                System.out.println("CREATED");
            } catch (RuntimeException e) {
                System.out.println("REFUSED " + e.getMessage());
            }
        }
    }

    @Test
    void dockerIsRefusedWithoutTheDockerCommand() throws Exception {
        // Drops every PATH entry that contains a docker file, so the child process finds no docker
        // command.
        String path = Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .filter(p -> !new File(p, "docker").exists()).collect(Collectors.joining(File.pathSeparator));
        // Uses the same java binary and class path as this JVM and runs NoDocker's main, with
        // stderr merged into the output that is read.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NoDocker.class.getName()).redirectErrorStream(true);
        pb.environment().put("PATH", path);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        // Exit code 0 shows main returned normally, because the refusal is caught inside it.
        assertEquals(0, p.waitFor());
        assertTrue(out.contains("REFUSED") && out.contains("Docker"), out);
    }

    @Test
    void plainShellOutsideAllowedShellsIsRefused() throws Exception {
        // /bin/sh is refused while allowedShells keeps its default, and the message names that
        // setting.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new NativeTerminal(80, 24, 14f, "/bin/sh", "", "plain"));
        assertTrue(e.getMessage().contains("allowedShells"), e.getMessage());
        config("{\"backends\":{\"plain\":{\"allowedShells\":[\"/bin/sh\"]}}}");  // read again at each create
        try (NativeTerminal t = new NativeTerminal(80, 24, 14f, "/bin/sh", "", "plain")) {
            assertTrue(t.isAlive());
        }
    }

    @Test
    void unknownBackendIsRefused() {
        // An unknown backend name is refused, and the message names it.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new NativeTerminal(80, 24, 14f, "", "", "podman"));
        assertTrue(e.getMessage().contains("podman"), e.getMessage());
    }
}

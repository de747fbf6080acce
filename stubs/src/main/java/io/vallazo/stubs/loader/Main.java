// Host: the program's start. java -jar huorn-stubs-1.0.0.jar [--loader fabric|forge] [--dedicated]
// [--op N] [--gametest] MODJAR: loads the stand-ins, their libraries and the mod in one transforming
// class loader and runs the game-test runner (--gametest) or the game in it.
package io.vallazo.stubs.loader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class Main {
    public static void main(String[] args) throws Throwable {
        String platform = "fabric";
        boolean gametest = false;
        String modJar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--loader" -> platform = i + 1 < args.length ? args[++i] : "";
                case "--gametest" -> gametest = true;
                case "--op" -> i++; // --op and --dedicated are the game's
                case "--dedicated" -> { }
                default -> {
                    if (args[i].startsWith("--") || modJar != null) {
                        usage("unknown argument " + args[i]);
                    }
                    modJar = args[i];
                }
            }
        }
        if (!platform.equals("fabric") && !platform.equals("forge")) {
            usage("--loader takes fabric or forge");
        }
        if (modJar == null || !Files.isRegularFile(Path.of(modJar))) {
            usage(modJar == null ? "no mod jar given" : "no such file: " + modJar);
        }

        HostClassLoader loader = new HostClassLoader(classPath(Path.of(modJar)), platform, !gametest);
        Thread.currentThread().setContextClassLoader(loader);
        String entry = gametest ? "io.vallazo.stubs.server.GameTestRunner" : "io.vallazo.stubs.client.Game";
        try {
            Class.forName(entry, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The stand-in jar, the libraries in lib/ next to it, and the mod jar. */
    private static URL[] classPath(Path modJar) throws IOException, URISyntaxException {
        Path stubs = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<URL> urls = new ArrayList<>();
        urls.add(stubs.toUri().toURL());
        Path lib = stubs.getParent().resolve("lib");
        if (Files.isDirectory(lib)) {
            try (Stream<Path> jars = Files.list(lib)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    urls.add(jar.toUri().toURL());
                }
            }
        }
        urls.add(modJar.toAbsolutePath().toUri().toURL());
        return urls.toArray(new URL[0]);
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: java -jar huorn-stubs-1.0.0.jar [--loader fabric|forge] [--dedicated] [--op N] [--gametest] MODJAR");
        System.exit(2);
    }
}

// Host: Fabric's game-test runner. Loads the mod, starts a server (not dedicated) in the current folder,
// then runs every @GameTest (class_6302) method of the fabric-gametest entry points together, each in
// its own 16-block area of the server level, ticking the server as fast as it goes until every test
// has succeeded, failed or timed out. Prints each result and "N passed, N failed"; exits 1 on a failure.
package io.vallazo.stubs.server;

import io.vallazo.stubs.loader.ModLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_2338;
import net.minecraft.class_4516;
import net.minecraft.class_6302;
import net.minecraft.server.MinecraftServer;

public class GameTestRunner {
    private static final int AREA = 16, ROW = 8;

    public static void main(String[] args) {
        String platform = "fabric";
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--loader")) platform = args[i + 1];
        ModLoader.load(platform, false);

        MinecraftServer server = new MinecraftServer(false);
        server.start();

        List<GameTestInfo> tests = new ArrayList<>();
        for (Object suite : ModLoader.entrypoints("fabric-gametest")) {
            Method[] methods = suite.getClass().getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                class_6302 annotation = method.getAnnotation(class_6302.class);
                if (annotation == null) continue;
                int n = tests.size();
                // Only the timeout and the structure are read from the annotation. Its batch,
                // setup ticks and other settings, which Fabric applies, have no effect here.
                GameTestInfo info = new GameTestInfo(suite.getClass().getSimpleName() + "." + method.getName(), server.getLevel(),
                        new class_2338((n % ROW) * AREA, 0, (n / ROW) * AREA), annotation.method_35932());
                tests.add(info);
                start(info, suite, method, annotation);
            }
        }

        while (tests.stream().anyMatch(t -> !t.isDone())) {
            server.tick();
            for (GameTestInfo test : tests) test.tick();
        }

        int passed = 0, failed = 0;
        for (GameTestInfo test : tests) {
            if (test.passed()) {
                passed++;
                System.out.println("PASSED " + test.name + " (" + test.getTick() + " ticks)");
            } else {
                failed++;
                System.out.println("FAILED " + test.name + " (" + test.getTick() + " ticks): " + test.getError());
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Calls the test method; only the empty structure exists here. */
    private static void start(GameTestInfo info, Object suite, Method method, class_6302 annotation) {
        if (!annotation.method_35936().equals(FabricGameTest.EMPTY_STRUCTURE)) {
            info.fail(new RuntimeException("No such structure: " + annotation.method_35936()));
            return;
        }
        try {
            // Invoked directly, so a suite's own FabricGameTest.invokeTestMethod, which Fabric
            // calls, is skipped.
            method.invoke(suite, new class_4516(info));
        } catch (InvocationTargetException e) {
            info.fail(e.getCause());
        } catch (ReflectiveOperationException e) {
            info.fail(e);
        }
    }
}

// Host: loads the mod as Fabric Loader (entry points of fabric.mod.json) or Forge (the @Mod class,
// its mod event bus, client setup) does. Works in whatever class loader loaded it: the host's own
// class loader, or the class path of a JUnit run under the Agent.
package io.vallazo.stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final Map<String, List<Object>> ENTRYPOINTS = new HashMap<>();

    /** Call once per class loader. platform: fabric or forge. */
    public static void load(String platform, boolean client) {
        switch (platform) {
            case "fabric" -> {
                for (Object entry : entrypoints("main")) {
                    ((ModInitializer) entry).onInitialize();
                }
                if (client) {
                    for (Object entry : entrypoints("client")) {
                        ((ClientModInitializer) entry).onInitializeClient();
                    }
                }
            }
            case "forge" -> loadForge(client);
            default -> throw new IllegalArgumentException("unknown platform " + platform);
        }
    }

    /** The entry points of that name in fabric.mod.json, each created once. */
    public static synchronized List<Object> entrypoints(String name) {
        List<Object> entries = ENTRYPOINTS.get(name);
        if (entries == null) {
            entries = new ArrayList<>();
            for (URL url : resources("fabric.mod.json")) {
                JsonObject all = readJson(url).getAsJsonObject("entrypoints");
                JsonArray list = all == null ? null : all.getAsJsonArray(name);
                for (JsonElement e : list == null ? new JsonArray() : list) {
                    // An entry written as Class::member is taken whole as a class name here,
                    // unlike Fabric Loader, whose default language adapter resolves it to a static
                    // field or method. The adapter key of an object entry is also ignored, so each
                    // entry is made only by calling a no-argument constructor.
                    entries.add(create(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString()));
                }
            }
            ENTRYPOINTS.put(name, entries);
        }
        return entries;
    }

    private static void loadForge(boolean client) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        List<ModEventBus> buses = new ArrayList<>();
        for (String modClass : modClasses()) {
            ModEventBus bus = new ModEventBus();
            FMLJavaModLoadingContext.begin(bus);
            create(modClass);
            buses.add(bus);
        }
        // Forge fires FMLCommonSetupEvent on both sides, and FMLDedicatedServerSetupEvent on a
        // dedicated server. Here only FMLClientSetupEvent is posted, and only when client is true.
        if (client) {
            for (ModEventBus bus : buses) {
                FMLClientSetupEvent event = new FMLClientSetupEvent();
                bus.post(event);
                event.runEnqueuedWork();
            }
        }
    }

    /** The @Mod classes in each jar or directory that holds a META-INF/mods.toml. */
    private static List<String> modClasses() {
        List<String> found = new ArrayList<>();
        for (URL url : resources("META-INF/mods.toml")) {
            try {
                Path root = Path.of(HostClassLoader.root(url, "META-INF/mods.toml").toURI());
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                            addIfMod(found, Files.readAllBytes(file));
                        }
                    }
                } else {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    addIfMod(found, in.readAllBytes());
                                }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("cannot scan the mod at " + url, e);
            }
        }
        if (found.isEmpty()) {
            throw new IllegalStateException("no @Mod class found next to a META-INF/mods.toml");
        }
        return found;
    }

    private static void addIfMod(List<String> found, byte[] bytes) {
        // Any class annotated @Mod is taken here. Forge instead matches the annotation's value
        // against the modId entries in mods.toml.
        if (!Transforms.contains(bytes, MOD)) {
            return;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        if (Transforms.annotation(null, node.visibleAnnotations, MOD) != null) {
            found.add(node.name.replace('/', '.'));
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className, true, ModLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException("cannot create " + className, cause);
        }
    }

    private static List<URL> resources(String name) {
        try {
            Enumeration<URL> urls = ModLoader.class.getClassLoader().getResources(name);
            return Collections.list(urls);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject readJson(URL url) {
        try {
            return Transforms.readJson(url);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
    }
}

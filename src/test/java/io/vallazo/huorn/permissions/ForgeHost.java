package io.vallazo.huorn.permissions;

import io.vallazo.stubs.loader.HostClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** A fresh host class loader over this test's class path, transforming for Forge. */
final class ForgeHost {
    static ClassLoader create(boolean client) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            add(urls, Path.of(entry).toAbsolutePath());
        }
        return new HostClassLoader(urls.toArray(new URL[0]), "forge", client);
    }

    /** Runs a static method of a class of this package inside that loader. */
    static Object call(ClassLoader loader, Class<?> type, String method) throws Throwable {
        try {
            // The method must be public, static and take no arguments; only type's name is used.
            return loader.loadClass(type.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the probe's own failure so the test reports it, not the reflection wrapper.
            throw e.getCause();
        }
    }

    // Surefire may pass the class path in a jar's manifest, so those entries count too.
    private static void add(List<URL> urls, Path path) throws IOException {
        URL url = path.toUri().toURL();
        // Skipping known entries ends manifests that list each other, which would otherwise
        // recurse forever.
        if (urls.contains(url)) {
            return;
        }
        urls.add(url);
        if (path.toString().endsWith(".jar") && Files.isRegularFile(path)) {
            try (JarFile jar = new JarFile(path.toFile())) {
                Manifest manifest = jar.getManifest();
                String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                for (String rel : classPath == null ? new String[0] : classPath.trim().split("\\s+")) {
                    // Class-Path entries are relative to the jar's own location and may name
                    // further jars.
                    add(urls, Path.of(path.toUri().resolve(rel)));
                }
            }
        }
    }
}

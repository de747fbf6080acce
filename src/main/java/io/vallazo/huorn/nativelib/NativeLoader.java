package io.vallazo.huorn.nativelib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Finds the native terminal library inside the mod jar (or on the class path) and copies it to a
 * temporary file, since a library can only be loaded from a file.
 */
public class NativeLoader {
    private static final String RESOURCE = "/natives/libhuorn.so";
    private static String extractedPath;

    /** Copies the library out once and returns the absolute path of that file. */
    public static synchronized String extractLibrary() {
        // Later calls return the first file, so the library is copied at most once per JVM.
        // Synchronized keeps two first callers from each writing a copy.
        if (extractedPath != null) return extractedPath;
        try (InputStream in = NativeLoader.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new UnsatisfiedLinkError("Native library " + RESOURCE + " not found");
            Path file = Files.createTempFile("huorn-", ".so");
            // This is registered before the copy, so the file is still deleted at JVM exit when
            // the copy below fails.
            file.toFile().deleteOnExit();
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            extractedPath = file.toAbsolutePath().toString();
            return extractedPath;
        } catch (IOException e) {
            // An I/O failure surfaces as the same error type as a missing resource.
            throw new UnsatisfiedLinkError("Cannot extract native library: " + e.getMessage());
        }
    }

    /** Loads the library, binding NativeTerminal's natives; later calls do nothing more. */
    public static void load() {
        System.load(extractLibrary());
    }
}

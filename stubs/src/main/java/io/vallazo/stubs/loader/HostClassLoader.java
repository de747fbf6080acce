// Host: the one class loader that holds the stand-ins, their libraries and the mod, as Fabric's
// loader does (so a mod's accessor interface and its target class see each other), and applies the
// transforms to every class it defines.
package io.vallazo.stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;

public class HostClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Transforms transforms;

    /** platform: fabric or forge (for @ExpectPlatform); client: whether client mixins apply. */
    public HostClassLoader(URL[] urls, String platform, boolean client) {
        // Only the JDK comes from outside: every other class is this loader's own.
        super("huorn-host", urls, ClassLoader.getPlatformClassLoader());
        this.transforms = new Transforms(platform, client, this);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        byte[] changed = transforms.transform(name.replace('.', '/'), bytes);
        if (changed != null) {
            bytes = changed;
        }
        return defineClass(name, bytes, 0, bytes.length, new CodeSource(root(url, path), (CodeSigner[]) null));
    }

    /** The jar or directory that a resource found at this path comes from. */
    static URL root(URL resource, String path) {
        String spec = resource.toString();
        try {
            if (spec.startsWith("jar:")) {
                return new URL(spec.substring("jar:".length(), spec.lastIndexOf("!/")));
            }
            return new URL(spec.substring(0, spec.length() - path.length()));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}

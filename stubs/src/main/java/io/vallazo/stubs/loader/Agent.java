// Host: a Java agent applying the loader's transforms to the classes of the class path, for JUnit
// runs (-javaagent:huorn-stubs-1.0.0.jar). Platform fabric unless -Dhuorn.platform=forge.
package io.vallazo.stubs.loader;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class Agent {
    public static void premain(String args, Instrumentation inst) {
        ClassLoader app = ClassLoader.getSystemClassLoader();
        // A JUnit run may use client code as well, so the client mixins apply too.
        Transforms transforms = new Transforms(System.getProperty("huorn.platform", "fabric"), true, app);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Other loaders (a HostClassLoader made by a test) apply their own transforms.
                if (loader != app || redefined != null || name == null) {
                    return null;
                }
                try {
                    return transforms.transform(name, bytes);
                } catch (RuntimeException | Error e) {
                    // The JVM would drop it silently and load the class untransformed.
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }
}

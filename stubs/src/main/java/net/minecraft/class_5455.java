// Stand-in for Minecraft's RegistryAccess (net.minecraft.core.RegistryAccess), intermediary class_5455.
// BUILTIN holds the game's one set of registries, the ones DeferredRegister fills.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5455 {
    public static final class_5455 BUILTIN = new class_5455();

    private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

    private class_5455() {
        add(class_7924.field_41254);
        add(class_7924.field_41197);
        add(class_7924.field_41255);
        add(class_7924.field_44688);
        add(class_7924.field_41250);
        // Only the flat preset is registered here, while the game's world preset registry also
        // holds normal, amplified and others.
        method_30530(class_7924.field_41250).register(class_5317.field_25054.location(), new class_7145("flat"));
    }

    private <E> void add(class_5321<class_2378<E>> key) {
        registries.put(key, new class_2378<>(key));
    }

    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        class_2378<E> registry = (class_2378<E>) registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return registry;
    }
}

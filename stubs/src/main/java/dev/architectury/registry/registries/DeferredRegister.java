// Stand-in for Architectury's DeferredRegister (dev.architectury.registry.registries.DeferredRegister):
// entries collected first, then created in order and put in the game's registry by register().
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_5455;

public class DeferredRegister<T> {
    private final String modId;
    private final class_5321<class_2378<T>> key;
    private final List<Runnable> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, class_5321<class_2378<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, class_5321<class_2378<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String id, Supplier<? extends R> supplier) {
        class_2960 location = new class_2960(modId, id);
        RegistrySupplier<R> entry = new RegistrySupplier<>(location);
        entries.add(() -> {
            R value = supplier.get();
            // Puts the value straight into the built-in registry lookup, where Architectury goes
            // through its platform Registrar.
            class_5455.BUILTIN.method_30530(key).register(location, value);
            entry.set(value);
        });
        if (registered) entries.get(entries.size() - 1).run();
        return entry;
    }

    public void register() {
        if (registered) throw new IllegalStateException("Cannot register a deferred register twice!");
        registered = true;
        for (Runnable entry : entries) entry.run();
    }
}

// Stand-in for Minecraft's Registry (net.minecraft.core.Registry), intermediary class_2378: ids to entries.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    public class_6880<T> method_40290(class_5321<T> entry) {
        T value = byId.get(entry.location());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return () -> value;
    }

    // Host members.
    public synchronized void register(class_2960 id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key);
        byId.put(id, value);
        ids.put(value, id);
    }

    public synchronized T get(class_2960 id) { return byId.get(id); }
    public synchronized class_2960 getKey(T value) { return ids.get(value); }
}

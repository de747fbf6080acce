// Stand-in for Minecraft's ResourceKey (net.minecraft.resources.ResourceKey), intermediary class_5321:
// the id of a registry, or of an entry within one.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 location;

    private class_5321(class_2960 registry, class_2960 location) {
        this.registry = registry;
        this.location = location;
    }

    // Host: the key of a registry, e.g. minecraft:block.
    public static <T> class_5321<class_2378<T>> ofRegistry(String name) {
        return new class_5321<>(new class_2960("minecraft", "root"), new class_2960("minecraft", name));
    }

    // Host: the key of an entry of that registry.
    public static <T> class_5321<T> of(class_5321<? extends class_2378<T>> registry, class_2960 location) {
        return new class_5321<>(registry.location, location);
    }

    public class_2960 location() { return location; }

    @Override public boolean equals(Object o) {
        return o instanceof class_5321<?> k && k.registry.equals(registry) && k.location.equals(location);
    }
    @Override public int hashCode() { return registry.hashCode() * 31 + location.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}

// Stand-in for Minecraft's ResourceLocation (net.minecraft.resources.ResourceLocation), intermediary class_2960.
package net.minecraft;

public class class_2960 {
    private final String namespace;
    private final String path;

    /**
     * There are no character checks here, unlike Minecraft, which throws ResourceLocationException
     * for an invalid namespace or path.
     */
    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    // Host: "namespace:path", the namespace "minecraft" when there is no colon.
    public class_2960(String id) {
        int colon = id.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = colon < 0 ? id : id.substring(colon + 1);
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2960 r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}

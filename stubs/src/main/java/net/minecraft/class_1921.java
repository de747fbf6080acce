// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer.RenderType), intermediary class_1921:
// a named render state that remembers its texture.
package net.minecraft;

public class class_1921 {
    private final String name;
    private final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public static class_1921 method_23028(class_2960 texture) {
        return new class_1921("text", texture);
    }

    public static class_1921 method_23030(class_2960 texture) {
        return new class_1921("text_see_through", texture);
    }

    // Host side.
    public String name() {
        return name;
    }

    public class_2960 texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}

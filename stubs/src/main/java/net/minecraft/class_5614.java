// Stand-in for Minecraft's BlockEntityRendererProvider (net.minecraft.client.renderer.blockentity), intermediary class_5614.
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5615 context);

    // Stand-in for BlockEntityRendererProvider.Context, intermediary class_5614.class_5615 (the mod reads nothing from it).
    final class class_5615 {
    }
}

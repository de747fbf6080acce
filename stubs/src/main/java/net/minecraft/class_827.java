// Stand-in for Minecraft's BlockEntityRenderer (net.minecraft.client.renderer.blockentity.BlockEntityRenderer), intermediary class_827.
package net.minecraft;

public interface class_827<T extends class_2586> {
    void method_3569(T blockEntity, float partialTick, class_4587 poseStack, class_4597 bufferSource,
                     int packedLight, int packedOverlay);

    default boolean method_3563(T blockEntity) {
        return false;
    }
}

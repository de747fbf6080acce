// Stand-in for Minecraft's VertexConsumer (com.mojang.blaze3d.vertex.VertexConsumer), intermediary class_4588.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    class_4588 method_22918(Matrix4f pose, float x, float y, float z);

    class_4588 method_1336(int r, int g, int b, int a);

    class_4588 method_22913(float u, float v);

    class_4588 method_22916(int packedLight);

    void method_1344();
}

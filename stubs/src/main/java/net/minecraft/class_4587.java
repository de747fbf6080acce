// Stand-in for Minecraft's PoseStack (com.mojang.blaze3d.vertex.PoseStack), intermediary class_4587.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f()));
    }

    public void method_22903() {
        stack.addLast(new class_4665(new Matrix4f(stack.getLast().pose)));
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("PoseStack underflow");
        stack.removeLast();
    }

    public void method_22904(double x, double y, double z) {
        stack.getLast().pose.translate((float) x, (float) y, (float) z);
    }

    public void method_22907(Quaternionf rotation) {
        stack.getLast().pose.rotate(rotation);
    }

    public class_4665 method_23760() {
        return stack.getLast();
    }

    // Stand-in for PoseStack.Pose, intermediary class_4587.class_4665.
    public static final class class_4665 {
        /**
         * Holds only the position matrix, while Minecraft's PoseStack.Pose also keeps a normal
         * matrix, which mulPose rotates too.
         */
        final Matrix4f pose;

        class_4665(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f method_23761() {
            return pose;
        }
    }
}

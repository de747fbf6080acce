// The stand-in client's "buffer source": instead of drawing, it records each quad that a renderer emits
// (positions after the pose matrix, uv, colour, light) with its RenderType.
package io.vallazo.stubs.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class QuadRecorder implements class_4597 {
    public record Vertex(Vector3f pos, int argb, float u, float v, int light) {}
    public record Quad(class_1921 renderType, List<Vertex> vertices) {}

    private final List<Quad> quads = new ArrayList<>();

    public List<Quad> quads() {
        return quads;
    }

    @Override
    public class_4588 getBuffer(class_1921 renderType) {
        // A fresh consumer per call, unlike Minecraft's buffer source, which returns the same
        // builder again for the same render type; vertices left short of a quad are dropped.
        return new Consumer(renderType);
    }

    private final class Consumer implements class_4588 {
        private final class_1921 renderType;
        private final List<Vertex> pending = new ArrayList<>();
        private Vector3f pos;
        private int argb = -1;
        private float u, v;
        private int light;

        Consumer(class_1921 renderType) {
            this.renderType = renderType;
        }

        @Override
        public class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
            pos = pose.transformPosition(new Vector3f(x, y, z));
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            argb = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public class_4588 method_22916(int packedLight) {
            light = packedLight;
            return this;
        }

        @Override
        public void method_1344() {
            if (pos == null) throw new IllegalStateException("endVertex without a position");
            pending.add(new Vertex(pos, argb, u, v, light));
            pos = null;
            // Cuts every four vertices into a quad, whatever the render type's mode.
            if (pending.size() == 4) {
                quads.add(new Quad(renderType, List.copyOf(pending)));
                pending.clear();
            }
        }
    }
}

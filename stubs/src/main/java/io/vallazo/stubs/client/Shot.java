// Writes the picture a recorded quad shows, as seen from in front of a block face: the quad's texture
// sampled over the quad's UVs, with left/right and up/down taken from where the vertices really are.
package io.vallazo.stubs.client;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_1011;

import org.joml.Vector3f;

public final class Shot {
    private Shot() {
    }

    // normal: the outward normal of the face the quad is on (the viewer stands on that side, looking back).
    public static class_1011 picture(QuadRecorder.Quad quad, class_1011 texture, Vector3f normal) {
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f right = new Vector3f(up).cross(normal); // viewer looks along -normal
        QuadRecorder.Vertex[] v = quad.vertices().toArray(new QuadRecorder.Vertex[0]);
        float smin = Float.MAX_VALUE, smax = -Float.MAX_VALUE, tmin = Float.MAX_VALUE, tmax = -Float.MAX_VALUE;
        for (QuadRecorder.Vertex x : v) {
            float s = x.pos().dot(right), t = x.pos().dot(up);
            smin = Math.min(smin, s); smax = Math.max(smax, s);
            tmin = Math.min(tmin, t); tmax = Math.max(tmax, t);
        }
        if (smax - smin < 1e-6f || tmax - tmin < 1e-6f) throw new IllegalArgumentException("The quad is edge-on to that face");
        // Corner uvs: top-left, top-right, bottom-left, bottom-right as the viewer sees them.
        float[][] uv = new float[4][];
        for (QuadRecorder.Vertex x : v) {
            boolean r = x.pos().dot(right) - smin > (smax - smin) / 2;
            boolean b = tmax - x.pos().dot(up) > (tmax - tmin) / 2;
            uv[(b ? 2 : 0) + (r ? 1 : 0)] = new float[] {x.u(), x.v()};
        }
        for (float[] c : uv) if (c == null) throw new IllegalArgumentException("The quad is not a rectangle facing that way");
        int tw = texture.method_4307(), th = texture.method_4323();
        int w = Math.max(1, Math.round(Math.max(texels(uv[0], uv[1], tw, th), texels(uv[2], uv[3], tw, th))));
        int h = Math.max(1, Math.round(Math.max(texels(uv[0], uv[2], tw, th), texels(uv[1], uv[3], tw, th))));
        class_1011 out = new class_1011(class_1011.class_1012.field_4997, w, h, false);
        for (int y = 0; y < h; y++) {
            float b = (y + 0.5f) / h;
            for (int x = 0; x < w; x++) {
                float a = (x + 0.5f) / w;
                float u = lerp(lerp(uv[0][0], uv[1][0], a), lerp(uv[2][0], uv[3][0], a), b);
                float vv = lerp(lerp(uv[0][1], uv[1][1], a), lerp(uv[2][1], uv[3][1], a), b);
                int tx = Math.min(tw - 1, Math.max(0, (int) Math.floor(u * tw)));
                int ty = Math.min(th - 1, Math.max(0, (int) Math.floor(vv * th)));
                out.method_4305(x, y, texture.method_4315(tx, ty));
            }
        }
        return out;
    }

    public static void write(QuadRecorder.Quad quad, class_1011 texture, Vector3f normal, Path file) throws IOException {
        try (class_1011 img = picture(quad, texture, normal)) {
            img.method_4314(file);
        }
    }

    private static float texels(float[] a, float[] b, int tw, int th) {
        return (float) Math.hypot((b[0] - a[0]) * tw, (b[1] - a[1]) * th);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}

// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui.GuiGraphics), intermediary class_332:
// records the fills, strings and blits it is asked for.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public record Fill(int x1, int y1, int x2, int y2, int argb) {}
    public record Text(String text, int x, int y, int color, boolean shadow) {}
    public record Blit(class_2960 texture, int x, int y, int width, int height, float u, float v,
                       int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    private final List<Object> ops = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        // Records the corners as given, while Minecraft's GuiGraphics.fill puts each pair of
        // corners in order before drawing, so a Fill here may have x1 greater than x2.
        ops.add(new Fill(x1, y1, x2, y2, argb));
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        ops.add(new Text(text, x, y, color, shadow));
        return x + font.method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return method_51433(font, text, x, y, color, true);
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int uWidth, int vHeight, int textureWidth, int textureHeight) {
        ops.add(new Blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight));
    }

    // Host side: everything recorded, in order, and the strings alone.
    public List<Object> ops() {
        return ops;
    }

    public List<String> strings() {
        List<String> out = new ArrayList<>();
        for (Object op : ops) if (op instanceof Text t) out.add(t.text());
        return out;
    }
}

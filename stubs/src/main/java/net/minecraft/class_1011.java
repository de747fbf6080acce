// Stand-in for Minecraft's NativeImage (com.mojang.blaze3d.platform.NativeImage), intermediary class_1011:
// RGBA pixels in native memory at a private `pixels` address, read and written as ABGR ints.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    public class_1011(class_1012 format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        long size = (long) width * height * format.components;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
        if (pixels == 0) throw new OutOfMemoryError("NativeImage of " + size + " bytes");
    }

    private long offset(int x, int y) {
        if (pixels == 0) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return pixels + ((long) x + (long) y * width) * 4L;
    }

    public void method_4305(int x, int y, int abgr) {
        MemoryUtil.memPutInt(offset(x, y), abgr);
    }

    public int method_4315(int x, int y) {
        return MemoryUtil.memGetInt(offset(x, y));
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    /**
     * Encodes through AWT ImageIO rather than the game's STB writer, so each ABGR pixel is swapped
     * to ARGB, e.g. 0xFF0000FF becomes 0xFFFF0000.
     */
    public void method_4314(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = method_4315(x, y);
                int argb = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
                out.setRGB(x, y, argb);
            }
        }
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        if (pixels != 0) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0;
        }
    }

    // Stand-in for NativeImage.Format, intermediary class_1011.class_1012.
    public enum class_1012 {
        /**
         * Only RGBA exists here; the game's Format has more.
         */
        field_4997(4);

        final int components;

        class_1012(int components) {
            this.components = components;
        }
    }
}

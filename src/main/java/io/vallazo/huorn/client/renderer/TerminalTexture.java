/*
 * Wraps a fixed-size image and a texture built from it, registered through method_4617 under the
 * name "huorn_terminal", so render code can draw arbitrary pixel buffers. upload copies a w×h
 * four-byte-per-pixel buffer into the image, then calls method_4524 on the texture. The copy is
 * either one raw memory copy into the pointer cached at construction or a pixel-by-pixel loop.
 * Buffers whose size differs from the construction size are ignored. The two render-type getters
 * build types bound to the registered id.
 */
package io.vallazo.huorn.client.renderer;

import io.vallazo.huorn.mixin.NativeImageAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;

public class TerminalTexture implements AutoCloseable {
    private final class_1043 texture;
    private final class_1011 image;
    private final class_2960 textureId;
    private final int width;
    private final int height;
    /**
     * Address of the image's pixel memory, read once through the accessor; a value of 0 turns off
     * the raw-copy path.
     */
    private final long nativePixelPtr;

    public TerminalTexture(int width, int height) {
        this.width = width;
        this.height = height;

        this.image = new class_1011(class_1011.class_1012.field_4997, width, height, false);
        this.texture = new class_1043(image);
        this.textureId = class_310.method_1551().method_1531()
            .method_4617("huorn_terminal", texture);

        // Cache the raw native memory pointer from the image (via mixin accessor)
        this.nativePixelPtr = ((NativeImageAccessor)(Object)image).getPixels();
    }

    public void upload(ByteBuffer pixelData, int w, int h) {
        // A mismatched size is skipped without error, so callers recreate the texture when the
        // dimensions change.
        if (w != width || h != height) return;

        // Four bytes per pixel, e.g. 48x32 gives 6144 bytes.
        int size = w * h * 4;
        // Rewinding makes both paths read from byte 0, whatever position the caller left.
        pixelData.rewind();

        // The raw copy needs a direct buffer, whose address memAddress can take, and a
        // little-endian host. It copies size bytes in their given order with no conversion.
        if (nativePixelPtr != 0 && pixelData.isDirect() && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            // Fast path: raw memory copy straight into the image's native pixel buffer
            long srcAddr = MemoryUtil.memAddress(pixelData);
            MemoryUtil.memCopy(srcAddr, nativePixelPtr, size);
        } else {
            // Fallback: safe per-pixel RGBA to ABGR swap
            for (int i = 0; i < w * h; i++) {
                // getInt reads in the buffer's byte order, so with the default big-endian order,
                // bytes R,G,B,A give rgba = R<<24 | G<<16 | B<<8 | A.
                int rgba = pixelData.getInt();
                int r = (rgba >> 24) & 0xFF;
                int g = (rgba >> 16) & 0xFF;
                int b = (rgba >> 8) & 0xFF;
                int a = rgba & 0xFF;
                // Reorders channels, e.g. bytes 00 C8 00 FF give rgba 0x00C800FF and abgr
                // 0xFF00C800.
                int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                // Pixel index i maps to column i % w and row i / w, filling one row after another.
                image.method_4305(i % w, i / w, abgr);
            }
        }
        texture.method_4524();
    }

    public class_1921 getRenderType() {
        return class_1921.method_23028(textureId);
    }

    public class_1921 getRenderTypeSeeThrough() {
        return class_1921.method_23030(textureId);
    }

    public class_2960 getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        // Releases the texture and its image, and unregisters its id.
        texture.close();
        // The id registration is dropped after the texture itself is closed.
        class_310.method_1551().method_1531().method_4615(textureId);
    }
}

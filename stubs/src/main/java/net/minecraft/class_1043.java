// Stand-in for Minecraft's DynamicTexture (net.minecraft.client.renderer.texture.DynamicTexture),
// intermediary class_1043: holds its image; upload only counts (there is no GPU here).
package net.minecraft;

public class class_1043 implements AutoCloseable {
    private class_1011 image;
    private int uploads;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public void method_4524() {
        // Throws once closed, where the game only logs a warning.
        if (image == null) throw new IllegalStateException("Trying to upload a closed texture");
        uploads++;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }

    // Host side: the pixels (null once closed) and how many uploads were asked for.
    public class_1011 image() {
        return image;
    }

    public int uploads() {
        return uploads;
    }
}

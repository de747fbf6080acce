// Stand-in for Minecraft's TextureManager (net.minecraft.client.renderer.texture.TextureManager),
// intermediary class_1060: registers dynamic textures under fresh ids and forgets them on release.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int n = counters.merge(prefix, 1, Integer::sum);
        class_2960 id = new class_2960("minecraft", "dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    // release: forgets the texture registered under the id.
    public void method_4615(class_2960 id) {
        // Does not close the texture, unlike the game's release.
        textures.remove(id);
    }

    // Host side: the texture registered under an id, or null.
    public class_1043 getTexture(class_2960 id) {
        return textures.get(id);
    }
}

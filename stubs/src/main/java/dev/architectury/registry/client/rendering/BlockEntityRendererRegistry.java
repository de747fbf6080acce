// Stand-in for Architectury's BlockEntityRendererRegistry (dev.architectury.registry.client.rendering).
package dev.architectury.registry.client.rendering;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_5614;

/**
 * Only stores the provider, unlike Architectury, which hands it to the platform.
 */
public final class BlockEntityRendererRegistry {
    private static final Map<class_2591<?>, class_5614<?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRendererRegistry() {
    }

    public static <T extends class_2586> void register(class_2591<T> type, class_5614<? super T> provider) {
        PROVIDERS.put(type, provider);
    }

    // Host side: the providers registered so far, by block-entity type.
    public static Map<class_2591<?>, class_5614<?>> providers() {
        return PROVIDERS;
    }
}

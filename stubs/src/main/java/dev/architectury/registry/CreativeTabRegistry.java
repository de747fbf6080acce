// Stand-in for Architectury's CreativeTabRegistry (dev.architectury.registry.CreativeTabRegistry).
package dev.architectury.registry;

import dev.architectury.registry.registries.RegistrySupplier;

import java.util.function.Supplier;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

public class CreativeTabRegistry {
    public static class_1761 create(class_2561 title, Supplier<class_1799> icon) {
        return new class_1761(title, icon);
    }

    @SafeVarargs
    public static void append(RegistrySupplier<class_1761> tab, Supplier<? extends class_1792>... items) {
        // Appends now; Architectury defers this until the tab's contents are built.
        for (Supplier<? extends class_1792> item : items) tab.get().addItem(item);
    }
}

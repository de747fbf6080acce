// Stand-in for Minecraft's BlockEntityType (net.minecraft.world.level.block.entity.BlockEntityType), intermediary class_2591.
package net.minecraft;

import java.util.Set;

public class class_2591<T extends class_2586> {
    private final class_5559<? extends T> factory;
    private final Set<class_2248> validBlocks;

    private class_2591(class_5559<? extends T> factory, Set<class_2248> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    // Host: a new block entity of this type.
    public T create(class_2338 pos, class_2680 state) {
        return factory.create(pos, state);
    }

    // Host: whether a block entity of this type may sit on that state's block.
    public boolean isValid(class_2680 state) {
        return validBlocks.contains(state.method_26204());
    }

    // Stand-in for BlockEntityType.BlockEntitySupplier, intermediary class_2591.class_5559.
    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }

    // Stand-in for BlockEntityType.Builder, intermediary class_2591.class_2592.
    public static final class class_2592<T extends class_2586> {
        private final class_5559<? extends T> factory;
        private final Set<class_2248> validBlocks;

        private class_2592(class_5559<? extends T> factory, Set<class_2248> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends class_2586> class_2592<T> method_20528(class_5559<? extends T> factory, class_2248... blocks) {
            return new class_2592<>(factory, Set.of(blocks));
        }

        /**
         * The data-fixer type is dropped here, though the real Builder passes it to the new
         * BlockEntityType.
         */
        public class_2591<T> method_11034(com.mojang.datafixers.types.Type<?> dataType) {
            return new class_2591<>(factory, validBlocks);
        }
    }
}

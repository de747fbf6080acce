package io.vallazo.huorn.mixin;

import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for {@link net.minecraft.class_1011} to read its {@code pixels} pointer.
 */
@Mixin(class_1011.class)
public interface NativeImageAccessor {
    /**
     * The returned value is a raw native address of the pixel storage, not a Java array, so it is
     * only usable while the image is alive.
     */
    @Accessor("pixels")
    long getPixels();
}

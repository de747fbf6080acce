// Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d.systems.RenderSystem): remembers bound shader textures.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

public final class RenderSystem {
    private static final class_2960[] SHADER_TEXTURES = new class_2960[12];

    private RenderSystem() {
    }

    public static void setShaderTexture(int unit, class_2960 texture) {
        // Minecraft ignores out-of-range units instead.
        SHADER_TEXTURES[unit] = texture;
    }

    // Host side.
    public static class_2960 getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }
}

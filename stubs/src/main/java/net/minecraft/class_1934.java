// Stand-in for Minecraft's GameType (net.minecraft.world.level.GameType), intermediary class_1934.
package net.minecraft;

public enum class_1934 {
    field_9220 // CREATIVE
}

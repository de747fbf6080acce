// Stand-in for Minecraft's ChatFormatting (net.minecraft.ChatFormatting), intermediary class_124.
package net.minecraft;

public enum class_124 {
    field_1079, // DARK_RED
    field_1065, // GOLD
    field_1080, // GRAY
    field_1060, // GREEN
    field_1075, // AQUA
    field_1061, // RED
    field_1054, // YELLOW
    field_1068, // WHITE
    field_1067  // BOLD
}

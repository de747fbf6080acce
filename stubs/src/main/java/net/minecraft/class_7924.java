// Stand-in for Minecraft's Registries (net.minecraft.core.registries.Registries), intermediary class_7924: registry keys.
package net.minecraft;

/**
 * Only five registry keys exist here, while the game's Registries class declares many more.
 */
public class class_7924 {
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.ofRegistry("block");
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.ofRegistry("item");
    public static final class_5321<class_2378<class_2591<?>>> field_41255 = class_5321.ofRegistry("block_entity_type");
    public static final class_5321<class_2378<class_1761>> field_44688 = class_5321.ofRegistry("creative_mode_tab");
    public static final class_5321<class_2378<class_7145>> field_41250 = class_5321.ofRegistry("worldgen/world_preset");
}

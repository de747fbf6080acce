// Stand-in for Minecraft's WorldOptions (net.minecraft.world.level.levelgen.WorldOptions), intermediary
// class_5285: the seed and generation switches of a new world; nothing here reads them.
package net.minecraft;

public class class_5285 {
    public class_5285(long seed, boolean generateStructures, boolean generateBonusChest) {
    }
}

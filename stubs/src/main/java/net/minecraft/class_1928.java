// Stand-in for Minecraft's GameRules (net.minecraft.world.level.GameRules), intermediary class_1928: the defaults; no rule is read here.
package net.minecraft;

public class class_1928 {
    public class_1928() {
    }
}

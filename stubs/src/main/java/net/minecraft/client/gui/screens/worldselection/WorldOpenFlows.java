// Stand-in for Minecraft's WorldOpenFlows (net.minecraft.client.gui.screens.worldselection.WorldOpenFlows).
// The stand-in client starts its one world at launch and cannot create another.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.class_1940;
import net.minecraft.class_5285;
import net.minecraft.class_5455;

public class WorldOpenFlows {
    public void method_41895(String levelId, class_1940 settings, class_5285 options, Function<class_5455, ?> dimensions) {
        // Always throws; the game's method creates and opens a new world.
        throw new UnsupportedOperationException("The stand-in client has one world, made at launch; it cannot create \"" + levelId + "\"");
    }
}

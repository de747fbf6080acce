// Stand-in for Minecraft's DirectionProperty (net.minecraft.world.level.block.state.properties.DirectionProperty), intermediary class_2753.
package net.minecraft;

import java.util.List;

public class class_2753 extends class_2754<class_2350> {
    // Host: a property over the given directions.
    public class_2753(String name, class_2350... values) {
        super(name, List.of(values));
    }
}

// Stand-in for Minecraft's WorldDimensions (net.minecraft.world.level.levelgen.WorldDimensions), intermediary
// class_7723: here only the name of the preset that made it.
package net.minecraft;

public class class_7723 {
    public final String preset;

    public class_7723(String preset) {
        this.preset = preset;
    }
}

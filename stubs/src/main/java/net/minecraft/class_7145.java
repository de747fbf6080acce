// Stand-in for Minecraft's WorldPreset (net.minecraft.world.level.levelgen.presets.WorldPreset), intermediary class_7145.
package net.minecraft;

public class class_7145 {
    private final String name;

    // Host: a preset by name ("flat").
    public class_7145(String name) {
        this.name = name;
    }

    public class_7723 method_45546() {
        return new class_7723(name);
    }
}

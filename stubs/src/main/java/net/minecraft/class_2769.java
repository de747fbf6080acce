// Stand-in for Minecraft's Property (net.minecraft.world.level.block.state.properties.Property), intermediary class_2769.
package net.minecraft;

import java.util.List;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected class_2769(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    // Host: the property's name ("facing") and its possible values.
    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }

    @Override public String toString() { return name; }
}

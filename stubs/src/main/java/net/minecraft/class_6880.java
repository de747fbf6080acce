// Stand-in for Minecraft's Holder (net.minecraft.core.Holder), intermediary class_6880.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();
}

// Stand-in for Minecraft's Axis (com.mojang.math.Axis), intermediary class_7833.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
    /**
     * Here the lambda takes degrees; in Minecraft the abstract method takes radians.
     */
    class_7833 field_40716 = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));

    Quaternionf rotationDegrees(float degrees);
}

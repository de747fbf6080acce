// Stand-in for Minecraft's CommandBuildContext (net.minecraft.commands.CommandBuildContext), intermediary
// class_7157: passed to command registration; the mod doesn't read it.
package net.minecraft;

public class class_7157 {
}

// Stand-in for Minecraft's Commands (net.minecraft.commands.Commands), intermediary class_2170.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class class_2170 {
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    // Stand-in for Commands.CommandSelection, intermediary class_2170.class_5364: which server registers.
    public enum class_5364 {
        field_25420, // DEDICATED
        field_25421  // INTEGRATED
    }
}

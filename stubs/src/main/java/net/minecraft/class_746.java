// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player.LocalPlayer), intermediary class_746.
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1657 {
    public final class_634 field_3944;

    public class_746(class_638 level, UUID uuid, String name, class_634 connection) {
        super(level, uuid, name);
        this.field_3944 = connection;
    }
}

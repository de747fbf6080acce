// Stand-in for Minecraft's WorldDataConfiguration (net.minecraft.world.level.WorldDataConfiguration), intermediary class_7712.
package net.minecraft;

public class class_7712 {
    public static final class_7712 field_40260 = new class_7712();

    private class_7712() {
    }
}

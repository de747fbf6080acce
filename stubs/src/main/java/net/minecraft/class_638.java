// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer.ClientLevel), intermediary class_638.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638() {
        super(true);
    }
}

// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt.CompoundTag), intermediary class_2487.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void method_10569(String key, int value) { values.put(key, value); }
    public void method_10548(String key, float value) { values.put(key, value); }
    public void method_10544(String key, long value) { values.put(key, value); }
    public void method_10582(String key, String value) { values.put(key, value); }

    public boolean method_10545(String key) { return values.containsKey(key); }

    public int method_10550(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public float method_10583(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0f; }
    public long method_10537(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }

    /**
     * Prints a Java map form such as {x=1}, unlike Minecraft's CompoundTag, which prints SNBT such
     * as {x:1}.
     */
    @Override public String toString() { return values.toString(); }
}

// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state.BlockState), intermediary class_2680.
// States are made once per block and value combination by its StateDefinition, so == compares them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() { return block; }

    public boolean method_27852(class_2248 block) { return this.block == block; }

    public int method_26213() { return block.properties.lightEmission.applyAsInt(this); }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        @SuppressWarnings("unchecked") T t = (T) value;
        return t;
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<class_2769<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.field_10647.get(changed);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return "Block{" + block.getId() + "}";
        return "Block{" + block.getId() + "}[" + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue()).sorted().collect(Collectors.joining(",")) + "]";
    }
}

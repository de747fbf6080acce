// Stand-in for Minecraft's StateDefinition (net.minecraft.world.level.block.state.StateDefinition), intermediary class_2689:
// every combination of its properties' values, each made once.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class class_2689<O, S> {
    private final Map<Map<class_2769<?>, Comparable<?>>, S> states = new HashMap<>();
    private final S first;

    private class_2689(O owner, List<class_2769<?>> properties, BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(Map.of());
        for (class_2769<?> p : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<class_2769<?>, Comparable<?>> m = new HashMap<>(combo);
                    m.put(p, v);
                    next.add(Map.copyOf(m));
                }
            }
            combos = next;
        }
        for (Map<class_2769<?>, Comparable<?>> combo : combos) states.put(combo, factory.apply(owner, combo));
        first = states.get(combos.get(0));
    }

    public S method_11664() { return first; }

    // Host: the state with exactly these values.
    public S get(Map<class_2769<?>, Comparable<?>> values) { return states.get(values); }

    // Stand-in for StateDefinition.Builder, intermediary class_2689.class_2690.
    public static class class_2690<O, S> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2769<?>... props) {
            // A property added twice is skipped here, while Minecraft's StateDefinition.Builder
            // throws IllegalArgumentException for a duplicate property name.
            for (class_2769<?> p : props) if (!properties.contains(p)) properties.add(p);
            return this;
        }

        // Host: builds the definition, making each state with the factory.
        public class_2689<O, S> create(BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
            return new class_2689<>(owner, properties, factory);
        }
    }
}

// Stand-in for Minecraft's Block (net.minecraft.world.level.block.Block), intermediary class_2248.
package net.minecraft;

public class class_2248 extends class_4970 {
    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 properties) {
        super(properties);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        field_10647 = builder.create(class_2680::new);
        method_9590(field_10647.method_11664());
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    public class_2680 method_9605(class_1750 context) {
        return method_9564();
    }

    // Host: the block's registry id, e.g. huorn:terminal_block (or its class name when unregistered).
    public String getId() {
        class_2960 id = class_5455.BUILTIN.method_30530(class_7924.field_41254).getKey(this);
        return id != null ? id.toString() : getClass().getSimpleName();
    }

    @Override
    public String toString() { return "Block{" + getId() + "}"; }
}

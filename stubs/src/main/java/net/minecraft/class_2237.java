// Stand-in for Minecraft's BaseEntityBlock (net.minecraft.world.level.block.BaseEntityBlock), intermediary class_2237.
package net.minecraft;

public abstract class class_2237 extends class_2248 implements class_2343 {
    protected class_2237(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    // When the block changes (not just its state), its block entity goes: removed and setRemoved.
    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        if (!state.method_27852(newState.method_26204())) {
            level.removeBlockEntity(pos);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <E extends class_2586, A extends class_2586> class_5558<A> method_31618(
            class_2591<A> type, class_2591<E> expected, class_5558<? super E> ticker) {
        return expected == type ? (class_5558<A>) ticker : null;
    }
}

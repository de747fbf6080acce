// Stand-in for Minecraft's BlockEntity (net.minecraft.world.level.block.entity.BlockEntity), intermediary class_2586.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> type;
    private final class_2338 worldPosition;
    private class_2680 blockState;
    private boolean remove;
    protected class_1937 field_11863;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        if (!type.isValid(state)) throw new IllegalStateException("Invalid block entity " + getClass().getName() + " state at " + pos + ", got " + state);
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public class_2338 method_11016() { return worldPosition; }
    public class_2680 method_11010() { return blockState; }

    protected void method_11007(class_2487 tag) {
    }

    public class_2487 method_16887() {
        return new class_2487();
    }

    public void method_11014(class_2487 tag) {
    }

    public void method_11012() {
        this.remove = true;
    }

    // Host members.
    public class_2591<?> getType() { return type; }
    public void setLevel(class_1937 level) { this.field_11863 = level; }
    public void setBlockState(class_2680 state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }

    /** The full save tag (what chunk saving writes): saveAdditional plus the type id and the position. */
    public class_2487 saveWithFullMetadata() {
        class_2487 tag = new class_2487();
        method_11007(tag);
        tag.method_10582("id", String.valueOf(class_5455.BUILTIN.method_30530(class_7924.field_41255).getKey(type)));
        tag.method_10569("x", worldPosition.method_10263());
        tag.method_10569("y", worldPosition.method_10264());
        tag.method_10569("z", worldPosition.method_10260());
        return tag;
    }
}

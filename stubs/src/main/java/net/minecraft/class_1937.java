// Stand-in for Minecraft's Level (net.minecraft.world.level.Level), intermediary class_1937: block states
// and block entities by position; every position not set holds air.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class class_1937 {
    private final boolean clientSide;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    protected class_1937(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public class_2680 method_8320(class_2338 pos) {
        // No build height here; the game gives void air outside its height limits.
        return states.getOrDefault(pos, class_2246.AIR.method_9564());
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public boolean method_8608() {
        return clientSide;
    }

    // ---- host members ----

    /**
     * Sets the state at pos. When it differs from the old one: the old block's onRemove runs (a
     * block entity block then drops its entity), the new block's entity is made (level set) when it
     * has none, then the new block's onPlace runs. Returns false when nothing changed.
     */
    public boolean setBlock(class_2338 pos, class_2680 state) {
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26204() == class_2246.AIR) states.remove(pos); else states.put(pos, state);
        // This runs on client levels too, whereas the game calls onRemove and onPlace only on the
        // server side. No neighbour updates are sent.
        old.method_26204().method_9536(old, this, pos, state, false);
        if (state.method_26204() instanceof class_2343 entityBlock) {
            class_2586 be = blockEntities.get(pos);
            if (be == null) {
                be = entityBlock.method_10123(pos, state);
                if (be != null) {
                    be.setLevel(this);
                    blockEntities.put(pos, be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        state.method_26204().method_9615(state, this, pos, old, false);
        return true;
    }

    /** Sets air at pos. */
    public boolean removeBlock(class_2338 pos) {
        return setBlock(pos, class_2246.AIR.method_9564());
    }

    /** Removes the block entity at pos and marks it removed (setRemoved). */
    public void removeBlockEntity(class_2338 pos) {
        class_2586 be = blockEntities.remove(pos);
        if (be != null) be.method_11012();
    }

    /** Runs, once, the ticker that each block entity's block gives for this level. */
    public void tickBlockEntities() {
        for (class_2586 be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || blockEntities.get(be.method_11016()) != be) continue;
            tick(be);
        }
    }

    private <T extends class_2586> void tick(T be) {
        class_2680 state = method_8320(be.method_11016());
        if (!(state.method_26204() instanceof class_2343 entityBlock)) return;
        @SuppressWarnings("unchecked") class_2591<T> type = (class_2591<T>) be.getType();
        class_5558<T> ticker = entityBlock.method_31645(this, state, type);
        if (ticker != null) ticker.tick(this, be.method_11016(), state, be);
    }

    /** Chunk unload: the block entity at pos is saved (full tag), marked removed and dropped; the block stays. */
    public class_2487 unloadBlockEntity(class_2338 pos) {
        class_2586 be = blockEntities.get(pos);
        if (be == null) return null;
        class_2487 tag = be.saveWithFullMetadata();
        removeBlockEntity(pos);
        return tag;
    }

    /** Chunk reload: the type named by the saved tag's id makes a new block entity, which loads the tag. */
    public class_2586 reloadBlockEntity(class_2338 pos, class_2487 tag) {
        class_2591<?> type = class_5455.BUILTIN.method_30530(class_7924.field_41255).get(new class_2960(tag.method_10558("id")));
        class_2680 state = method_8320(pos);
        if (type == null || !type.isValid(state)) return null;
        class_2586 be = type.create(pos, state);
        be.setLevel(this);
        be.method_11014(tag);
        blockEntities.put(pos, be);
        return be;
    }

    /** All block entities, by position. */
    public Map<class_2338, class_2586> blockEntities() {
        return blockEntities;
    }
}

// Stand-in for Minecraft's GameTestHelper (net.minecraft.gametest.framework.GameTestHelper), intermediary
// class_4516: a test's view of the level, with positions relative to the test's origin.
package net.minecraft;

import io.vallazo.stubs.server.GameTestInfo;

import java.util.UUID;

public class class_4516 {
    private final GameTestInfo info;

    public class_4516(GameTestInfo info) {
        this.info = info;
    }

    public void method_35986(class_2338 pos, class_2680 state) {
        info.level.setBlock(method_36052(pos), state);
    }

    public class_2680 method_35980(class_2338 pos) {
        return info.level.method_8320(method_36052(pos));
    }

    public class_2586 method_36014(class_2338 pos) {
        return info.level.method_8321(method_36052(pos));
    }

    public class_3218 method_35943() {
        return info.level;
    }

    public class_2338 method_36052(class_2338 pos) {
        return info.origin.offset(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public void method_36044(class_2338 pos) {
        info.level.removeBlock(method_36052(pos));
    }

    // Right-click on the block's north face by a mock player (a Player, not a ServerPlayer).
    public void method_46229(class_2338 pos) {
        class_2338 abs = method_36052(pos);
        class_2680 state = info.level.method_8320(abs);
        class_1657 player = new class_1657(info.level, UUID.randomUUID(), "test-mock-player") {};
        state.method_26204().method_9534(state, info.level, abs, player, class_1268.field_5808, new class_3965(class_2350.field_11043));
    }

    public void method_36003(long ticks, Runnable action) {
        info.runAfterDelay(ticks, action);
    }

    public void method_36018(Runnable condition) {
        info.succeedWhen(condition);
    }

    public void method_36036() {
        info.succeed();
    }

    public void method_35995(String message) {
        // Throws a plain RuntimeException, unlike Minecraft's GameTestHelper, which throws
        // GameTestAssertException.
        throw new RuntimeException(message);
    }

    public void method_35972(class_2248 block, class_2338 pos) {
        class_2680 state = method_35980(pos);
        if (!state.method_27852(block)) {
            // Failures here are plain RuntimeExceptions with the absolute and relative position in
            // the text, unlike Minecraft, which throws GameTestAssertPosException.
            throw new RuntimeException("Expected " + block.getId() + ", got " + state.method_26204().getId() + " at " + where(pos));
        }
    }

    public void method_36012(class_2248 block, class_2338 pos) {
        if (method_35980(pos).method_27852(block)) {
            throw new RuntimeException("Did not expect " + block.getId() + " at " + where(pos));
        }
    }

    public <T extends Comparable<T>> void method_35987(class_2338 pos, class_2769<T> property, T value) {
        class_2680 state = method_35980(pos);
        T actual = state.method_11654(property);
        if (!actual.equals(value)) {
            throw new RuntimeException("Expected property " + property.getName() + " to be " + value + ", is " + actual + " at " + where(pos));
        }
    }

    private String where(class_2338 pos) {
        return method_36052(pos).method_23854() + " (relative " + pos.method_23854() + ")";
    }
}

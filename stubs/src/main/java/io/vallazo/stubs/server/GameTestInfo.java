// Host: one running game test: where it stands in the level, its clock, its scheduled actions and
// succeedWhen conditions, and its result. The runner ticks it once per server tick.
package io.vallazo.stubs.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

public class GameTestInfo {
    private record Scheduled(long tick, Runnable action) {}

    public final String name;
    public final class_3218 level;
    public final class_2338 origin;
    public final int timeoutTicks;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> conditions = new ArrayList<>();
    private long tick;
    private boolean done;
    private String error; // null when passed

    public GameTestInfo(String name, class_3218 level, class_2338 origin, int timeoutTicks) {
        this.name = name;
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public long getTick() { return tick; }
    public boolean isDone() { return done; }
    public boolean passed() { return done && error == null; }
    public String getError() { return error; }

    public void runAfterDelay(long delay, Runnable action) { scheduled.add(new Scheduled(tick + delay, action)); }
    public void succeedWhen(Runnable condition) { conditions.add(condition); }

    public void succeed() {
        if (!done) done = true;
    }

    public void fail(Throwable cause) {
        if (done) return;
        done = true;
        error = cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    /** One tick: due actions run (a throw fails the test), then each condition is tried (one that passes succeeds the test); at the time limit the test fails. */
    public void tick() {
        if (done) return;
        tick++;
        for (Scheduled s : new ArrayList<>(scheduled)) {
            if (done) return;
            if (s.tick() > tick) continue;
            scheduled.remove(s);
            try {
                s.action().run();
            } catch (Throwable t) {
                fail(t);
            }
        }
        Throwable lastError = null;
        for (Runnable condition : new ArrayList<>(conditions)) {
            if (done) return;
            try {
                condition.run();
                succeed();
            } catch (Throwable t) {
                lastError = t;
            }
        }
        if (!done && tick >= timeoutTicks) {
            fail(lastError != null ? lastError : new RuntimeException("Didn't succeed or fail within " + timeoutTicks + " ticks"));
        }
    }
}

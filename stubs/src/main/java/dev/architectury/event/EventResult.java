// Stand-in for Architectury's EventResult (dev.architectury.event.EventResult): pass, or stop with a value.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult TRUE = new EventResult(true, true);

    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() {
        return PASS;
    }

    public static EventResult interruptTrue() {
        return TRUE;
    }

    public boolean interruptsFurtherEvaluation() {
        return interrupts;
    }

    public Boolean value() {
        return value;
    }
}

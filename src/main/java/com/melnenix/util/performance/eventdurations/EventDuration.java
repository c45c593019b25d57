package com.melnenix.util.performance.eventdurations;

/**
 * Times one occurrence of a named event, from construction to {@link #endEvent()}, in
 * milliseconds, and adds it to the process-wide {@link PerfStats} counters of that name.
 */
public class EventDuration {
    private final String eventName;
    private final long startNanos;

    public EventDuration(String eventName) {
        this.eventName = eventName;
        this.startNanos = System.nanoTime();
    }

    /**
     * Stops the timing and records the duration; call it once.
     */
    public void endEvent() {
        long durationMillis = (System.nanoTime() - startNanos) / 1000000L;
        PerfStats.INSTANCE.addEvent(eventName, durationMillis, System.currentTimeMillis());
    }
}

package com.melnenix.util.performance.eventdurations;

import java.util.Hashtable;

/**
 * Process-wide access to the event counters that {@link EventDuration} fills.
 */
public class PerfStats {
    static final PerfStatsImpl INSTANCE = new PerfStatsImpl();

    private PerfStats() {
    }

    /**
     * @return a snapshot of the counters by event name; events never ended have no entry
     */
    public static Hashtable<String, PerfStatsImpl.EventCounter> getEventCounters() {
        return INSTANCE.getEventCounters();
    }
}

package com.melnenix.util.performance.eventdurations;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one {@link EventCounter} per event name. Events of different names do not contend;
 * events of the same name lock only their counter.
 */
public class PerfStatsImpl {
    private final ConcurrentHashMap<String, EventCounter> counters = new ConcurrentHashMap<String, EventCounter>();

    /**
     * @param eventName name of the event
     * @param duration duration in milliseconds
     * @param endTime end of the event, epoch milliseconds
     */
    void addEvent(String eventName, long duration, long endTime) {
        EventCounter counter = counters.get(eventName);
        if (counter == null) {
            EventCounter created = new EventCounter();
            counter = counters.putIfAbsent(eventName, created);
            if (counter == null) {
                counter = created;
            }
        }
        counter.add(duration, endTime);
    }

    /**
     * @return copies of the counters, so the caller may read them without locking
     */
    Hashtable<String, EventCounter> getEventCounters() {
        Hashtable<String, EventCounter> snapshot = new Hashtable<String, EventCounter>();
        for (Map.Entry<String, EventCounter> e : counters.entrySet()) {
            snapshot.put(e.getKey(), e.getValue().copy());
        }
        return snapshot;
    }

    /**
     * Statistics of one event name; durations in milliseconds.
     */
    public static class EventCounter {
        public int _count;
        public long _minimum;
        public long _maximum;
        public double _sum;
        /** End of the longest event, epoch milliseconds. */
        public long _endTimeOfMax;
        private double _sumOfSquares;

        synchronized void add(long duration, long endTime) {
            if (_count == 0 || duration < _minimum) {
                _minimum = duration;
            }
            if (_count == 0 || duration > _maximum) {
                _maximum = duration;
                _endTimeOfMax = endTime;
            }
            _count++;
            _sum += duration;
            _sumOfSquares += (double) duration * duration;
        }

        synchronized EventCounter copy() {
            EventCounter c = new EventCounter();
            c._count = _count;
            c._minimum = _minimum;
            c._maximum = _maximum;
            c._sum = _sum;
            c._endTimeOfMax = _endTimeOfMax;
            c._sumOfSquares = _sumOfSquares;
            return c;
        }

        public double getMean() {
            return _count == 0 ? 0D : _sum / _count;
        }

        /**
         * @return the population standard deviation of the durations
         */
        public double getSD() {
            if (_count == 0) {
                return 0D;
            }
            double mean = getMean();
            return Math.sqrt(Math.max(0D, _sumOfSquares / _count - mean * mean));
        }
    }
}

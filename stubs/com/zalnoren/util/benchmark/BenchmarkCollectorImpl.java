/*
 * Stand-in for the platform's benchmark collector service: times how long each bundle takes to
 * start (STARTING to STARTED) and to stop (STOPPING to STOPPED), keeps count, total, min and max
 * per bundle and kind, and one measurement per finished start or stop. Nothing is collected
 * while it is disabled.
 */
package com.zalnoren.util.benchmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

public class BenchmarkCollectorImpl implements BenchmarkCollector, SynchronousBundleListener {

    private static final long NANOS_PER_MS = 1000000L;

    private boolean enabled = true;
    /** The System.nanoTime of the STARTING or STOPPING event, by bundle id. */
    private final Map<Long, Long> pending = new HashMap<Long, Long>();
    /** By entry name "symbolic-name [id] start" or "... stop", in the order first seen. */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final List<Measurement> measurements = new ArrayList<Measurement>();

    public BenchmarkCollectorImpl(BundleContext bc) {
        bc.addBundleListener(this);
    }

    public String getName() {
        return "Bundle start/stop times";
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        pending.clear();
    }

    public synchronized void reset() {
        pending.clear();
        entries.clear();
        measurements.clear();
    }

    public synchronized BenchmarkEntry[] getBenchmarkEntries() {
        BenchmarkEntry[] result = new BenchmarkEntry[entries.size()];
        int i = 0;
        for (Entry e : entries.values()) {
            result[i++] = e.copy();
        }
        return result;
    }

    public synchronized MeasurementsEntry[] getMeasurementsEntries() {
        return measurements.toArray(new MeasurementsEntry[measurements.size()]);
    }

    public synchronized void bundleChanged(BundleEvent event) {
        if (!enabled) {
            return;
        }
        Bundle b = event.getBundle();
        Long id = Long.valueOf(b.getBundleId());
        switch (event.getType()) {
        case BundleEvent.STARTING:
        case BundleEvent.STOPPING:
            pending.put(id, Long.valueOf(System.nanoTime()));
            break;
        case BundleEvent.STARTED:
            finish(b, id, "start", "started");
            break;
        case BundleEvent.STOPPED:
            finish(b, id, "stop", "stopped");
            break;
        default:
            break;
        }
    }

    private void finish(Bundle b, Long id, String kind, String verb) {
        Long begin = pending.remove(id);
        if (begin == null) {
            return;
        }
        long nanos = System.nanoTime() - begin.longValue();
        String module = b.getSymbolicName() + " [" + id + "]";
        String name = module + " " + kind;
        Entry entry = entries.get(name);
        if (entry == null) {
            entry = new Entry(name);
            entries.put(name, entry);
        }
        entry.add(nanos);
        measurements.add(new Measurement(module, verb + " in " + (nanos / NANOS_PER_MS) + " ms", System.currentTimeMillis()));
    }

    private static class Entry implements BenchmarkEntry {
        private final String name;
        private long count;
        private long total;
        private long min;
        private long max;

        Entry(String name) {
            this.name = name;
        }

        void add(long nanos) {
            if (count == 0 || nanos < min) {
                min = nanos;
            }
            if (nanos > max) {
                max = nanos;
            }
            total += nanos;
            count++;
        }

        Entry copy() {
            Entry e = new Entry(name);
            e.count = count;
            e.total = total;
            e.min = min;
            e.max = max;
            return e;
        }

        public String getName() {
            return name;
        }

        public long getCount() {
            return count;
        }

        public long getTotalTime() {
            return total / NANOS_PER_MS;
        }

        public long getMinDuration() {
            return min / NANOS_PER_MS;
        }

        public long getMaxDuration() {
            return max / NANOS_PER_MS;
        }
    }

    private static class Measurement implements MeasurementsEntry {
        private final String module;
        private final String text;
        private final long timeStamp;

        Measurement(String module, String text, long timeStamp) {
            this.module = module;
            this.text = text;
            this.timeStamp = timeStamp;
        }

        public String getModule() {
            return module;
        }

        public String getText() {
            return text;
        }

        public long getTimeStamp() {
            return timeStamp;
        }
    }
}

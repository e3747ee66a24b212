/*
 * Stand-in for the platform's timer service: runs named periodic listeners on one daemon timer
 * thread, and lists them with timersDump(PrintStream), which the console calls by reflection.
 */
package com.zalnoren.util.timer;

import java.io.PrintStream;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;

public class TimerImpl implements Timer {
    private final Map<String, Entry> entries = new TreeMap<String, Entry>();
    private java.util.Timer thread;

    /** A periodic listener: its name, period, when it runs next and how often it has run. */
    private static class Entry extends TimerTask {
        final Runnable listener;
        final long period;
        long next;
        int runs;

        Entry(Runnable listener, long period) {
            this.listener = listener;
            this.period = period;
            this.next = System.currentTimeMillis() + period;
        }

        public void run() {
            synchronized (this) {
                runs++;
                next = System.currentTimeMillis() + period;
            }
            listener.run();
        }
    }

    /** Runs the listener every period milliseconds, replacing one of the same name. */
    public synchronized void schedule(String name, Runnable listener, long period) {
        cancel(name);
        if (thread == null) {
            thread = new java.util.Timer("Timer Thread", true);
        }
        Entry entry = new Entry(listener, period);
        entries.put(name, entry);
        thread.schedule(entry, period, period);
    }

    /** Stops the listener of that name; the timer thread ends with the last one. */
    public synchronized void cancel(String name) {
        Entry entry = entries.remove(name);
        if (entry != null) {
            entry.cancel();
        }
        if (entries.isEmpty() && thread != null) {
            thread.cancel();
            thread = null;
        }
    }

    public synchronized void timersDump(PrintStream out) {
        if (entries.isEmpty()) {
            out.println("There are no registered timer listeners.");
            return;
        }
        out.println("Timer listener                  Period (ms)  Next in (ms)  Runs");
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            synchronized (entry) {
                out.println(String.format("%-31s %11d  %12d  %4d", e.getKey(), entry.period,
                    Math.max(0, entry.next - now), entry.runs));
            }
        }
    }
}

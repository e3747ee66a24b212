/*
 * Stand-in for the platform's thread utilities: writes the state and stack of every live thread.
 */
package com.zalnoren.util.threads;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

public final class ThreadStackUtils {

    private ThreadStackUtils() {
    }

    public static void logThreadDump(OutputStream os) {
        PrintStream out = new PrintStream(os, true);
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread t = entry.getKey();
            out.println("\"" + t.getName() + "\" " + t.getState() + (t.isDaemon() ? " daemon" : "") + " prio=" + t.getPriority());
            for (StackTraceElement element : entry.getValue()) {
                out.println("    at " + element);
            }
        }
        out.flush();
    }
}

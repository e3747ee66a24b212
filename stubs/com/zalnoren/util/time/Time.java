/*
 * Stand-in for the platform's time utilities: a monotonic millisecond tick.
 */
package com.zalnoren.util.time;

public final class Time {

    private Time() {
    }

    public static long getTick() {
        return System.nanoTime() / 1000000L;
    }
}

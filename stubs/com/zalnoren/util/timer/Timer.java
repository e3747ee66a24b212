/*
 * Stand-in for the platform's timer service: a marker type; the implementation dumps its timers with timersDump(PrintStream).
 */
package com.zalnoren.util.timer;

public interface Timer {
}

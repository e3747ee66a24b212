/*
 * Stand-in for the platform's benchmark entry: the figures of one benchmark, in ms.
 */
package com.zalnoren.util.benchmark;

public interface BenchmarkEntry {
    String getName();

    long getCount();

    long getTotalTime();

    long getMinDuration();

    long getMaxDuration();
}

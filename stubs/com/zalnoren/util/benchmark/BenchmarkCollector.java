/*
 * Stand-in for the platform's benchmark collector service: collects benchmarks and measurements.
 */
package com.zalnoren.util.benchmark;

public interface BenchmarkCollector {
    String getName();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void reset();

    BenchmarkEntry[] getBenchmarkEntries();

    MeasurementsEntry[] getMeasurementsEntries();
}

/*
 * Stand-in for the platform's measurement entry: one measured event.
 */
package com.zalnoren.util.benchmark;

public interface MeasurementsEntry {
    String getModule();

    String getText();

    long getTimeStamp();
}

/*
 * Stand-in for the platform's restart record: what a restart was asked for and how it ended.
 */
package com.zalnoren.mbs.framework.restartmanager;

public interface RestartInfo {
    int getType();

    int getParameters();

    long getTimestamp();

    String getError();

    String getReason();
}

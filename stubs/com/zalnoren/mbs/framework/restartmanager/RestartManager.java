/*
 * Stand-in for the platform's restart manager service: restarts of the framework and the OS.
 */
package com.zalnoren.mbs.framework.restartmanager;

public interface RestartManager {
    void restart(int type, int flags, String reason);

    int getSupportedTypes();

    int getSupportedParameters(int type);

    RestartInfo getCurrentRestartInfo();

    RestartInfo getLastRestartInfo();
}

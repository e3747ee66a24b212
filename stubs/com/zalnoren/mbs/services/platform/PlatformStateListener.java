/*
 * Stand-in for the platform's platform state listener type: told of each change of the platform state.
 */
package com.zalnoren.mbs.services.platform;

public interface PlatformStateListener {
    void stateChanged(int state);

    long getTimeout(int requestedState);
}

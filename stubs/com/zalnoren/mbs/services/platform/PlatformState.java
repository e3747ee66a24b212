/*
 * Stand-in for the platform's platform state service: the state of the platform and requests to change it.
 */
package com.zalnoren.mbs.services.platform;

public interface PlatformState {
    int getPlatformState();

    void requestState(int state);
}

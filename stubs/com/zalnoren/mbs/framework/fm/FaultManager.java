/*
 * Stand-in for the platform's fault manager service: takes a fault action and a message.
 */
package com.zalnoren.mbs.framework.fm;

public interface FaultManager {
    void fault(int action, String message);
}

/*
 * Stand-in for the platform's system listener type: a listener that can report a time-out.
 */
package com.zalnoren.mbs.framework.event;

public interface SystemListener {
    boolean timeoutOccured();
}

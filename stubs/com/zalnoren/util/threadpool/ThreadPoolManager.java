/*
 * Stand-in for the platform's thread pool service: runs tasks on named pool threads.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {
    void execute(Runnable runnable, String threadName);

    void reset();
}

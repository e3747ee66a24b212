/*
 * Stand-in for the platform's thread pool service: runs each task on a pool thread, reusing idle
 * threads. While it runs a task a thread is named "<name>(Bundle <id>)", id being the bundle of the
 * task's class (the system bundle for classes on the class path), so the console's `info` listing
 * can show it under that bundle. Pool threads live in the thread group of the thread that created
 * the pool. Idle threads end on reset() or after a minute unused, checked by a listener on the
 * timer service.
 */
package com.zalnoren.util.threadpool;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class ThreadPoolManagerImpl implements ThreadPoolManager {
    static final String IDLE_NAME = "Idle Pool Thread";
    static final String SHRINK_TIMER = "Timer to check shrinking";
    static final long KEEP_ALIVE = 60000;

    private final BundleContext bc;
    private final ThreadGroup group;
    private final List<Worker> idle = new ArrayList<Worker>();
    private int threads;
    private TimerImpl timer;

    public ThreadPoolManagerImpl(BundleContext bc) {
        this.bc = bc;
        this.group = Thread.currentThread().getThreadGroup();
    }

    public void execute(Runnable runnable, String threadName) {
        Bundle bundle = FrameworkUtil.getBundle(runnable.getClass());
        String name = threadName + "(Bundle " + (bundle == null ? 0 : bundle.getBundleId()) + ")";
        Worker worker = null;
        synchronized (this) {
            if (!idle.isEmpty()) {
                worker = idle.remove(idle.size() - 1);
            } else {
                worker = new Worker();
                threads++;
                if (timer == null) {
                    startShrinking();
                }
            }
        }
        worker.hand(runnable, name);
    }

    /** Ends every idle thread. */
    public void reset() {
        endIdle(0);
    }

    private void endIdle(long idleFor) {
        List<Worker> ended = new ArrayList<Worker>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Iterator<Worker> i = idle.iterator(); i.hasNext();) {
                Worker worker = i.next();
                if (now - worker.idleSince >= idleFor) {
                    i.remove();
                    ended.add(worker);
                }
            }
            threads -= ended.size();
            if (threads == 0 && timer != null) {
                timer.cancel(SHRINK_TIMER);
                timer = null;
            }
        }
        for (Worker worker : ended) {
            worker.hand(null, null);
        }
    }

    private void startShrinking() {
        ServiceReference<Timer> ref = bc.getServiceReference(Timer.class);
        Timer service = ref == null ? null : bc.getService(ref);
        if (service instanceof TimerImpl) {
            timer = (TimerImpl) service;
            timer.schedule(SHRINK_TIMER, new Runnable() {
                public void run() {
                    endIdle(KEEP_ALIVE);
                }
            }, KEEP_ALIVE / 2);
        }
    }

    private synchronized void idle(Worker worker) {
        worker.idleSince = System.currentTimeMillis();
        idle.add(worker);
    }

    /** A pool thread: runs the tasks handed to it until it is handed none. */
    private class Worker extends Thread {
        private Runnable task;
        private boolean handed;
        long idleSince;

        Worker() {
            super(group, IDLE_NAME);
            setDaemon(true);
            start();
        }

        synchronized void hand(Runnable task, String name) {
            this.task = task;
            if (name != null) {
                setName(name);
            }
            handed = true;
            notifyAll();
        }

        public void run() {
            while (true) {
                Runnable next;
                synchronized (this) {
                    while (!handed) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // only a handed task or the end wakes it
                        }
                    }
                    handed = false;
                    next = task;
                    task = null;
                }
                if (next == null) {
                    return;
                }
                try {
                    next.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                setName(IDLE_NAME);
                idle(this);
            }
        }
    }
}

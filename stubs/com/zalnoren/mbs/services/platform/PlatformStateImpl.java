/*
 * Stand-in for the platform's platform state service: the state is STARTING (0) until the
 * framework has started and ACTIVE (100) then; a requested state becomes the new state, and each
 * change is told to every registered PlatformStateListener service. A request for STOPPING is
 * recorded as the state only: the framework is not stopped.
 */
package com.zalnoren.mbs.services.platform;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.util.tracker.ServiceTracker;

public class PlatformStateImpl implements PlatformState, SynchronousBundleListener {
    private static final int STARTING = 0;
    private static final int ACTIVE = 100;

    private final ServiceTracker<PlatformStateListener, PlatformStateListener> listeners;
    private int state = STARTING;

    public PlatformStateImpl(BundleContext bc) {
        listeners = new ServiceTracker<PlatformStateListener, PlatformStateListener>(bc, PlatformStateListener.class, null);
        listeners.open();
        bc.addBundleListener(this);
    }

    /**
     * The system bundle's STARTED event comes once the framework has started, before its start
     * returns.
     */
    public void bundleChanged(BundleEvent event) {
        if (BundleEvent.STARTED == event.getType() && 0 == event.getBundle().getBundleId()) {
            requestState(ACTIVE);
        }
    }

    public synchronized int getPlatformState() {
        return state;
    }

    public void requestState(int requested) {
        synchronized (this) {
            if (state == requested) {
                return;
            }
            state = requested;
        }
        Object[] services = listeners.getServices();
        for (int i = 0; null != services && i < services.length; i++) {
            ((PlatformStateListener) services[i]).stateChanged(requested);
        }
    }
}

/*
 * Stand-in services activator: registers the stand-ins of the platform's services in the
 * framework before the project activator starts, since each command group looks for its
 * service once, in init().
 */
package com.zalnoren.launcher;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class StandInServices implements BundleActivator {
    private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();

    public void start(BundleContext bc) throws Exception {
        // stand-in services: one line each
    }

    <S> void register(BundleContext bc, Class<S> clazz, S service) {
        registrations.add(bc.registerService(clazz, service, null));
    }

    public void stop(BundleContext bc) throws Exception {
        for (ServiceRegistration<?> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already gone with the framework
            }
        }
        registrations.clear();
    }
}

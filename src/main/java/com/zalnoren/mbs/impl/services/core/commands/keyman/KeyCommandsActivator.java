/*
 * Tracks KeyAdmin services and keeps one KeyCommands group registered while at least one is
 * available. The first non-null service added becomes active and triggers registration. When the
 * active one is removed, the commands switch to another tracked service, or unregister if none
 * remains. The lock guards kAdmin and commands, while register and unregister run outside it.
 */
package com.zalnoren.mbs.impl.services.core.commands.keyman;

import com.zalnoren.mbs.services.keyman.KeyAdmin;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class KeyCommandsActivator implements ServiceTrackerCustomizer<KeyAdmin, KeyAdmin>{

	private ServiceTracker<KeyAdmin, KeyAdmin> tracker;
	
	private KeyCommands commands;
	
	private BundleContext context;
	
	private KeyAdmin kAdmin;
	
	private final Object lock = new Object();
	
	public void start(BundleContext context) {
		this.context = context;
		tracker = new ServiceTracker<KeyAdmin, KeyAdmin>(context, KeyAdmin.class, this);   		
		tracker.open();
	}
	
	public void stop(BundleContext context) {
		tracker.close();
	}
	
	public KeyAdmin addingService(ServiceReference<KeyAdmin> reference) {
		KeyAdmin service = context.getService(reference);
		synchronized (lock) {
			// Extra services are still returned, so the tracker keeps them as fallbacks for
			// removedService.
			if((kAdmin != null) || (service == null)) {
				return service;
			}
			kAdmin = service;
			commands = new KeyCommands(service);
		}
		commands.register(context);
		return service;
	}

	public void modifiedService(ServiceReference<KeyAdmin> reference, KeyAdmin service) {}

	public void removedService(ServiceReference<KeyAdmin> reference, KeyAdmin service) {
		context.ungetService(reference);
		KeyCommands lCommands = null;
		synchronized (lock) {
			// Removing a service that is not the active one changes nothing.
			if(kAdmin != service) {
				return;
			}
			kAdmin = tracker.getService();
			if(kAdmin != null) {
				commands.setKeyAdmin(kAdmin);
				return;
			} else {
				lCommands = commands;
				commands = null;
			}
		}
		lCommands.unregister();
	}
}

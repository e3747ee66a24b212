package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Base class of command groups that register themselves as {@link PluggableCommands} services.
 * The group name, the abstract init() and the cached service trackers come from the older
 * com.zalnoren.util.impl.commands.AbstractCommands; this class adds the registration, the
 * executeCommand template and typed service lookup.
 */
public abstract class AbstractCommands extends com.zalnoren.util.impl.commands.AbstractCommands {

    /**
     * null until register() and again after close().
     */
    private ServiceRegistration<?> registration;

    protected AbstractCommands(BundleContext bc, String groupName, String groupHelp) {
        super(bc, groupName, groupHelp);
    }

    public void executeCommand(String command, String[] params, PrintStream out) throws Exception {
        // Subclasses implement doExecuteCommand; this entry point adds nothing around it.
        doExecuteCommand(command, params, out);
    }

    protected abstract void doExecuteCommand(String command, String[] params, PrintStream out) throws Exception;

    /**
     * Registers this group as a PluggableCommands service with the "group" property, so the
     * parser can find it by name without fetching it, and the "description" that groups lists.
     */
    public void register() {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // Hashtable rejects null values, so a missing name or help message leaves its property
        // out.
        if (null != getGroupName()) {
            props.put("group", getGroupName());
        }
        if (null != getGroupHelpMessage()) {
            props.put("description", getGroupHelpMessage());
        }
        // The framework rejects this registration unless this object is an instance of
        // PluggableCommands.
        registration = bundleContext.registerService(PluggableCommands.class.getName(), this, props);
    }

    /**
     * Unregisters the group (if registered) and closes every service tracker it opened.
     */
    public void close() {
        // Taking the tracker lock here keeps close from interleaving with getService and
        // getServiceTracker.
        synchronized (services) {
            if (null != registration) {
                try {
                    registration.unregister();
                } catch (IllegalStateException e) {
                    // already unregistered, e.g. while the framework stops
                }
                // Cleared so that calling close again skips the unregistration.
                registration = null;
            }
            super.close();
        }
    }

    /**
     * @return the service registered under the class's name, or null when there is none
     */
    public <T> T getService(Class<T> clazz) {
        // the tracker cache is shared by commands running concurrently, so it is used under its lock
        synchronized (services) {
            // cast passes null through, but throws ClassCastException if the service is not of the
            // class seen by this bundle.
            return clazz.cast(getService(clazz.getName()));
        }
    }

    /**
     * @return the opened tracker of the class's name, cached until close()
     */
    @SuppressWarnings("unchecked")
    public <T> ServiceTracker<T, T> getServiceTracker(Class<T> clazz) {
        synchronized (services) {
            // getService(String) opens and caches the tracker, which is then taken from the cache
            getService(clazz.getName());
            // Unchecked: the cache is assumed to hold the tracker for this name typed by this
            // class.
            return services.get(clazz.getName());
        }
    }
}

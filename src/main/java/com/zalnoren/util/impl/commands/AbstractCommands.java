package com.zalnoren.util.impl.commands;

import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This is the base class for command plugins.
 * It implements {@link PluggableCommands#getGroupName() getGroupName()} and 
 * {@link PluggableCommands#getGroupHelpMessage() getGroupHelpMessage()} methods.
 * In case that custom commands plugins need service, they should
 * subclass this and call the {@link #getService(java.lang.String) getService(java.lang.String)}
 * method with the fully qualified service class name.
 * <p>
 * Service trackers created with this method are stored and managed
 * by this class automatically.
 */
public abstract class AbstractCommands implements PluggableCommands {

    protected final BundleContext bundleContext;
    private final String name;
    private final String help;
    protected final Map<String, ServiceTracker> services = new HashMap<String, ServiceTracker>();

    protected AbstractCommands(BundleContext bc, String name, String help) {
        this.bundleContext = bc;
        this.name = name;
        this.help = help;
    }

    public final String getGroupName() {
        return name;
    }

    public final String getGroupHelpMessage() {
        return help;
    }
    
    /**
     * Init the command group.
     * @return false if the provider should not be started, true otherwise
     */
    public abstract boolean init();
    
    public void close() {
        // Each tracker is closed and dropped from the map, so after close() a later getService()
        // opens a fresh tracker instead of using a closed one.
        Iterator<ServiceTracker> ti = services.values().iterator();
        while (ti.hasNext()) {
            ServiceTracker tracker = ti.next();
            tracker.close();
            ti.remove();
        }
    }
    
    public final Object getService(final String serviceName) {
        // A cached tracker is reused, so repeated lookups of one service name open only one
        // tracker; it may still return null when no such service is registered.
        ServiceTracker serviceTracker = services.get(serviceName);
        if (null != serviceTracker) {
            return serviceTracker.getService();
        } else {
            // A null customizer makes the tracker hold the service objects themselves; the tracker
            // stays open until close() so later calls see services registered afterwards.
            serviceTracker = new ServiceTracker(bundleContext, serviceName, null);
            serviceTracker.open();
            services.put(serviceName, serviceTracker);
            return serviceTracker.getService();
        }
    }
    
    /**
     * Prints the message, then pads with spaces up to the align column, so successive calls form
     * fixed-width table columns.
     */
    public static void print(final PrintStream out, final int align, final String message) {
        out.print(message);
        PCommandsUtils.printSpaces(out, align, message.length());
    }
    
}

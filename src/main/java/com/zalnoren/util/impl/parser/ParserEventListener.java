/*
 * Prints a report to the parser's output stream for each OSGi bundle, service and framework event
 * it receives: the event type by name, then the affected bundle's location and id or the service's
 * object classes. When details is on, bundle events add the manifest headers, service events the
 * full service info and framework events the event source. After each report the handler calls
 * parseCommand(null) on the parser service, the same call MemoryThread makes after its memory
 * table.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.util.impl.commands.DefaultFrameworkPlugable;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;

class ParserEventListener implements SynchronousBundleListener, SystemListener, ServiceListener, FrameworkListener {
    //the current parser service
    private final ParserServiceImpl parserService;
    
    //print details
    private boolean details;
    
    /**
     * The parser service supplies the output stream and receives the parseCommand(null) call after
     * each report.
     */
    ParserEventListener(ParserServiceImpl parserService) {
        this.parserService = parserService;
    }

    /**
     * As a SynchronousBundleListener this is called on the thread making the bundle change, so the
     * report is printed while that change is under way.
     */
    public void bundleChanged(final BundleEvent bEvent) {
        PrintStream out = parserService.getOutput();
        out.println();
        out.println("Bundle Event has occurred.");
        out.print("Event Type:  ");

        // Each known type constant is printed by name; any type not listed prints UNKNOWN.
        switch (bEvent.getType()) {
            case BundleEvent.INSTALLED:
                out.println("INSTALLED");

                break;

            case BundleEvent.UNINSTALLED:
                out.println("UNINSTALLED");

                break;

            case BundleEvent.STARTED:
                out.println("STARTED");

                break;

            case BundleEvent.STARTING:
                out.println("STARTING");

                break;

            case BundleEvent.STOPPING:
                out.println("STOPPING");

                break;

            case BundleEvent.STOPPED:
                out.println("STOPPED");

                break;

            case BundleEvent.UPDATED:
                out.println("UPDATED");

                break;

            case BundleEvent.RESOLVED:
                out.println("RESOLVED");

                break;

            case BundleEvent.UNRESOLVED:
                out.println("UNRESOLVED");

                break;
                
           case BundleEvent.LAZY_ACTIVATION:
                out.println("LAZY ACTIVATION");
                
                break;

            default:
                out.println("UNKNOWN");

                break;
        }

        Bundle bundle = bEvent.getBundle();
        printBundleInfo(out, bundle);

        if (details) {
            // Prints the bundle's manifest headers through Utils.print.
            Utils.print(bundle.getHeaders(), out);
        }

        // Calls the parser with no command once the report is done, as each event handler here
        // does.
        parserService.parseCommand(null);
    }

    private static final void printBundleInfo(PrintStream out,
        Bundle bnd) {
        // The id is turned into a string with Long.toString before it is passed to NLS.fmt with
        // the location.
        out.println(NLS.fmt("Bundle Location: {0}\nBundle ID      : {1}",
                bnd.getLocation(), Long.toString(bnd.getBundleId())));
    }


    /** classes implementing ServiceListener must implement this method*/
    public synchronized void serviceChanged(ServiceEvent se) {
        // The method is synchronized on the listener, so service events arriving together are
        // reported one after another.
        PrintStream out = parserService.getOutput();
        out.println();
        out.println("Service Event has occurred.");
        out.print("Event Type:  ");

        switch (se.getType()) {
            case ServiceEvent.REGISTERED:

                out.println("REGISTERED");

                break;

            case ServiceEvent.MODIFIED:
                out.println("MODIFIED");

                break;

            case ServiceEvent.UNREGISTERING:
                out.println("UNREGISTERING");

                break;

            default:
                out.println("UNKNOWN");

                break;
        }

        // in details mode the info of the event's service is printed,
        // otherwise only the object classes of the service
        if (details) {
            DefaultFrameworkPlugable.printServiceInfo(se.getServiceReference(),
                true, true, false, out);
        } else {
            ServiceReference serviceRef = se.getServiceReference();
            // The objectClass property holds the service's class names as a String array; each is
            // printed on its own line.
            String[] objectClasses = (String[]) serviceRef.getProperty("objectClass");

            for (int i = 0; i < objectClasses.length; i++) {
                out.println(NLS.fmt("Service Object Class: {0}", objectClasses[i]));
            }
        }

        parserService.parseCommand(null);
    }

    /** classes implementing FrameworkListener must implement this method*/
    public void frameworkEvent(FrameworkEvent fe) {
        PrintStream out = parserService.getOutput();
        out.println();
        out.println("Framework Event has occurred.");
        out.print("Event Type:  ");

        switch (fe.getType()) {
            case FrameworkEvent.STARTED:
                out.println("STARTED");

                break;

            case FrameworkEvent.ERROR:
                out.println("ERROR");

                break;

            case FrameworkEvent.WARNING:
                out.println("WARNING");

                break;

            case FrameworkEvent.PACKAGES_REFRESHED:
                out.println("PACKAGES_REFRESHED");

                break;

            case FrameworkEvent.STARTLEVEL_CHANGED:
                out.println("STARTLEVEL_CHANGED");

                break;
                
            case FrameworkEvent.INFO:
                out.println("INFO");

                break;               

            default:
                out.println("UNKNOWN");

                break;
        }

        // The bundle carried by the framework event is printed the same way as for bundle events.
        printBundleInfo(out, fe.getBundle());

        if (details) {
            // The event source is printed only in details mode.
            Object src = fe.getSource();
            out.println(NLS.fmt("Source         : {0}", src));
        }

        parserService.parseCommand(null);
    }

    /**
     * Takes effect from the next event, since each handler reads the flag when it runs.
     */
    void setDetails(boolean details) {
        this.details = details;
    }

    public final boolean timeoutOccured() {
        return false;
    }
}

/*
 * Turns bundle, service and framework events into a text report. Each report goes to the parser
 * service's current output stream, fetched anew on every event. Every handler prints a blank line,
 * a heading and the event type name, with "UNKNOWN" for type codes it does not list. It then
 * prints bundle or service identity, and adds headers, full service info or the event source only
 * when details has been switched on through setDetails. Each report ends with parseCommand(null)
 * on the parser service, the same call MemoryThread makes after its output.
 */
package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.impl.services.core.commands.DefaultFrameworkPlugable;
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

/**
 * 	The ParserEventListener implements Bundle, FrameworkEvent, and
 * ServiceEvent listeners to provide output.
 *
 */
class ParserEventListener implements SynchronousBundleListener,
		SystemListener, ServiceListener, FrameworkListener {
	/**
	 * The Parser Service instance.
	 */
	private final ParserServiceImpl parserService;

	/**
	 * Represents whether the detailed information should be printed out.
	 */
	private boolean details;

	/**
	 * Default constructor.
	 *
	 * @param parserService
	 */
	ParserEventListener(ParserServiceImpl parserService) {
		// This listener holds no stream of its own; all output goes through the parser service.
		this.parserService = parserService;
	}

	/**
	 * Formats and prints information connected with a BundleEvent.
	 */
	public void bundleChanged(BundleEvent bEvent) {
		// Fetched per event, so a change of the parser's output affects the next report.
		PrintStream out = parserService.getOutput();

        out.println();
   		out.println( "Bundle Event has occurred." );

		out.print( "Event Type:  " );
		// Maps the BundleEvent constant to its name, for example STARTED prints "Event Type:
		// STARTED".
		switch ( bEvent.getType() ) {
			case BundleEvent.INSTALLED:
				out.println( "INSTALLED" );
				break;
			case BundleEvent.STARTED:
				out.println( "STARTED" );
				break;
			case BundleEvent.STOPPED:
				out.println( "STOPPED" );
				break;
			case BundleEvent.UPDATED:
				out.println( "UPDATED" );
				break;
			case BundleEvent.UNINSTALLED:
				out.println( "UNINSTALLED" );
				break;
			case BundleEvent.RESOLVED:
				out.println( "RESOLVED" );
				break;
			case BundleEvent.UNRESOLVED:
				out.println( "UNRESOLVED" );
				break;
			case BundleEvent.STARTING:
				out.println( "STARTING" );
				break;
			case BundleEvent.STOPPING:
				out.println( "STOPPING" );
				break;
			case BundleEvent.LAZY_ACTIVATION:
				out.println("LAZY ACTIVATION");
				break;
			default:
				out.println( "UNKNOWN" );
				break;
		}

		// Printed after the type line so the location and ID follow the event name.
		Bundle bundle = bEvent.getBundle();
		printBundleInfo( out, bundle );
		// With details on, the bundle's manifest headers are printed through Utils.print after the
		// basic info.
		if ( details ) {
			Utils.print( bundle.getHeaders(), out );
		}
		// Runs after the report is complete, once per event.
		parserService.parseCommand(null);
	}

	/**
	 * Method used to print bundle information.
	 * @param out PrintStream object
	 * @param bnd the object containing the bundle information
	 */
	private static final void printBundleInfo(PrintStream out, Bundle bnd) {
		// The ID is turned into a string before formatting, so bundle 5 prints "Bundle ID      :
		// 5" with no number grouping. Both lines come from one format string split by a newline.
		out.println(NLS.fmt("Bundle Location: {0}\nBundle ID      : {1}",
                          bnd.getLocation(), Long.toString(bnd.getBundleId())));
	}

	/**
	 * Prints information connected with a ServiceEvent.
	 */
	public synchronized void serviceChanged(ServiceEvent se) {
		// This handler is synchronized, so two service events delivered at once print their
		// reports one after the other on this listener's monitor.
		PrintStream out = parserService.getOutput();
        out.println();
   		out.println( "Service Event has occurred." );
		out.print( "Event Type:  " );

		switch ( se.getType() ) {
			case ServiceEvent.REGISTERED:
				out.println( "REGISTERED" );
				break;
			case ServiceEvent.MODIFIED:
				out.println( "MODIFIED" );
				break;
			case ServiceEvent.UNREGISTERING:
				out.println( "UNREGISTERING" );
				break;
			default:
				out.println( "UNKNOWN" );
				break;
		}

		// Details mode prints the full info of the event's own service reference through
		// DefaultFrameworkPlugable.printServiceInfo instead of the class list.
		if ( details ) {
			// The info of the event's own service.
			DefaultFrameworkPlugable.printServiceInfo
                (se.getServiceReference(), true, true, false, out);
		} else {
			String[] objectClasses;
			ServiceReference srvRfr = se.getServiceReference();
			// The OSGi objectClass property holds a String array of every interface the service
			// was registered under.
			objectClasses= (String[]) srvRfr.getProperty( "objectClass" );

			// One line per registered class: a service under two interfaces prints two "Service
			// Object Class" lines.
			for ( int i = 0; i < objectClasses.length; i++ )
				out.println( NLS.fmt("Service Object Class: {0}", objectClasses[i]) );
		}
		parserService.parseCommand(null);
	}

	/**
	 * Prints information connected with framework event.
	 */
	public void frameworkEvent(FrameworkEvent fe) {

		PrintStream out = parserService.getOutput();
		out.println();
   		out.println( "Framework Event has occurred." );
		out.print( "Event Type:  " );

		// Covers STARTED, ERROR, PACKAGES_REFRESHED, STARTLEVEL_CHANGED, WARNING and INFO; any
		// other code prints UNKNOWN.
		switch ( fe.getType() ) {
			case FrameworkEvent.STARTED:
				out.println( "STARTED" );
				break;
			case FrameworkEvent.ERROR:
				out.println( "ERROR" );
				break;
			case FrameworkEvent.PACKAGES_REFRESHED:
				out.println( "PACKAGES_REFRESHED" );
				break;
			case FrameworkEvent.STARTLEVEL_CHANGED:
				out.println( "STARTLEVEL_CHANGED" );
				break;
			case FrameworkEvent.WARNING:
				out.println( "WARNING" );
				break;
			case FrameworkEvent.INFO:
				out.println( "INFO" );
				break;
			default:
				out.println( "UNKNOWN" );
				break;
		}
		// Framework events also carry a bundle, so the same location and ID block is printed.
		printBundleInfo( out, fe.getBundle() );
		// The source is formatted through NLS.fmt as the {0} argument.
		if ( details ) {
			Object src = fe.getSource();
			out.println( NLS.fmt("Source         : {0}" , src));
		}
		parserService.parseCommand(null);
	}

	/**
	 * Sets whether the detailed information should be printed out.
	 */
	void setDetails( boolean details ) {
		// Read by all three handlers, so the change applies from the next event of any kind.
		this.details = details;
	}

	/**
	 * Required by the SystemListener interface; always returns false.
	 */
	public final boolean timeoutOccured() {
		return false;
	}
}

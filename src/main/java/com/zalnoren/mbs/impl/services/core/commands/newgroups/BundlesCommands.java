package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.core.commands.parser.Utils;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.packageadmin.RequiredBundle;

/**
 * Built-in group named "bundles" with shell commands for starting, stopping, updating, installing
 * and listing bundles.
 */
public class BundlesCommands extends BuiltinCommands
{
	
	public BundlesCommands(BundleContext bc)
	{
		super(bc, "bundles", "Holds commands for working with bundles.");
	}
	
	@Override
	public boolean init() 
	{
		return true;
	}

	/**
	 * Starts the bundles passed as arguments. This method has no behavior in case the bundles are already started.
	 * 
	 * @param out  -  the output print stream
	 * @param verbose  -  print verbose error message, if the operation fails; default false
	 * @param pTransient  -  the bundle start operation is transient and the persistent auto-start setting of the bundle is not modified
	 * @param lazy  -  the bundle start operation must activate the bundle according to the bundle's declared activation policy
	 * @param mask  -  the bundle start operation is given the specified mask (see osgi spec.)
	 * @param bundles  -  the bundles on which to perform the requested operation
	 */
	@Command(
		description = "Starts the selected bundle(s).",
		aliases     = {"s"})
	public void start(
		PrintStream out,
		@Option(name = "v", def = "false", description = "Print verbose error message, if the operation fails.")
			boolean verbose,
		@Option(name = "t", def = "false", description = "The bundle start operation is transient and the persistent auto-start setting of the bundle is not modified.")
			boolean pTransient,
		@Option(name = "l", def = "false", description = "The bundle start operation must activate the bundle according to the bundle's declared activation policy.")
			boolean lazy,
		@Option(name = "m", def = "0", description = "The bundle start operation is given the specified mask /see Bundle.start(int options)/.")
			int mask,
		@Argument(description = "The bundle(s) on which to perform the requested operation.")
			Bundle[] bundles)
	{
		// The -t and -l flags are ORed into the mask, so they add to any bits given with -m and
		// never clear them.
		if(pTransient)
			mask |= Bundle.START_TRANSIENT;
		if(lazy)
			mask |= Bundle.START_ACTIVATION_POLICY;
		
		if(bundles.length == 0) {
			
			println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}
			
		for(Bundle b : bundles)
		{
			String name = BundleUtils.toString(b); 
			
			int state = b.getState();
			
			// STARTING also counts as started, so a lazily activated bundle waiting for its first
			// class load is not started again.
			if( Bundle.ACTIVE == state ||
				Bundle.STARTING == state) {
				
				println(NLS.fmt("Bundle {0} is already in required state.", name));
				continue;
			}
				
			BundleStartLevel bsl = b.adapt(BundleStartLevel.class);
			// Bundle 0 is the system bundle; the framework start level is read from it.
			FrameworkStartLevel fwsl = bundleContext.getBundle(0).adapt(FrameworkStartLevel.class);
			
			// A bundle whose start level is above the framework start level is skipped with a
			// message, since starting it would only mark it persistently started without
			// activating it.
			if(fwsl.getStartLevel() < bsl.getStartLevel()) {
				
				println("Bundle %s cannot be started, it has start level %s, higher than the framework start level - %s", name, String.valueOf(bsl.getStartLevel()), String.valueOf(fwsl.getStartLevel()));
				continue;
			}
			
			try
			{
				b.start(mask);
				println(NLS.fmt("Operation completed successfully for bundle {0}", name));
			}
				
			catch (Throwable t) 
			{
				println(NLS.fmt("Operation failed for bundle {0}:{1}", name, t.getMessage()));
				
				if (verbose)
					t.printStackTrace(out);
			}
		}
	}
	
	/**
	 * Stops the bundles passed as arguments. This method has no behavior in case the bundles are not started.
	 * 
	 * @param out  -  the output print stream
	 * @param verbose  -  print verbose error message, if the operation fails; default false
	 * @param pTransient  -  the bundle stop is transient and the persistent auto-start setting of the bundle is not modified
	 * @param ignoreIntermidiateStates  -  ignores the intermediate states of the bundle
	 * @param mask  -  the bundle stop operation is given the specified mask (see osgi spec.)
	 * @param bundles  -  the bundles on which to perform the requested operation
	 */
	@Command(description = "Stops the selected bundle(s).")
	public void stop(
		PrintStream out,
		@Option(name = "v", def = "false", description = "Print verbose error message, if the operation fails.")
			boolean verbose,
		@Option(name = "t", def = "false", description = "The bundle stop is transient and the persistent auto-start setting of the bundle is not modified.")
			boolean pTransient,
		@Option(name = "k", def = "false", description = "The bundle stop operation is performed even if the bundle is in STARTING/STOPPING state.")
			boolean ignoreIntermidiateStates,
		@Option(name = "m", def = "0", description = "The bundle stop operation is given the specified mask /see Bundle.stop(int options)/.")
			int mask,
		@Argument(description = "The bundle(s) on which to perform the requested operation.")
			Bundle[] bundles)
	{
		if(pTransient)
			mask |= Bundle.STOP_TRANSIENT;
		
		// stop even if the bundle is in STARTING/STOPPING state
		if( ignoreIntermidiateStates )
			mask |= 0x40000000;
		
		if(bundles.length == 0) {
			
			println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}
			
		for(Bundle b : bundles)
		{
			String name = null;
			
			name = BundleUtils.toString(b);
			
			
			int state  = b.getState();
			// Only ACTIVE bundles are stopped, and with -k also STARTING or STOPPING ones.
			if( Bundle.ACTIVE!= state
					&& !(ignoreIntermidiateStates && (Bundle.STARTING == state || Bundle.STOPPING == state)) )
			{
				println(NLS.fmt("Bundle {0} is already in required state.", name));
				continue;
			}
			
			try
			{
				b.stop(mask);
				println(NLS.fmt("Operation completed successfully for bundle {0}", name));
			}
				
			catch (Throwable t) 
			{
				println(NLS.fmt("Operation failed for bundle {0}:{1}", name, t.getMessage()));
				
				if (verbose)
					t.printStackTrace(out);
			}
		}
	}
	
	/**
	 * Updates the bundles passed as arguments. The behavior of this method will vary, depending
	 * on the options passed as well as the existence of an update location for a bundle 
	 * 
	 * @param out  -  the output print stream
	 * @param verbose  -  print verbose error message, if the operation fails; default false
	 * @param keepFiles  -  keeps the data files of the bundles being updated
	 * @param location  -  the location to update the bundle from; usable with a single bundle only
	 * @param bundles  -  the bundles on which to perform the requested operation
	 */

	@Command(
		description = "Updates the selected bundle(s).",
		aliases     = {"up"})
	public void update(
		PrintStream out,
		@Option(name = "v", def = "false", description = "Print verbose error message, if the operation fails.")
			boolean verbose,
		@Option(name = "k", def = "false", description = "Keeps (does not delete) the data files of the bundle(s) being updated.")
			boolean keepFiles,
		@Option(name = "l", def = "", description = "Updates the bundle from the specified location/URL. This option works, if only one bundle is selected.")
			String location,
		@Argument(description = "The bundle(s) on which to perform the requested operation.")
			Bundle[] bundles)
	{
		
		// An empty -l value, the option default, counts as no location so the plain update path
		// can be used.
		if (location != null && location.length() == 0) {
			location = null;
		}
		
		// A single location cannot serve several bundles, so the whole command is refused before
		// any bundle is touched.
		if (location != null &&
			bundles.length > 1) {
			
			println("Option -l cannot be used with more than one matching bundle. The current set of bundles is: %s", Arrays.asList(bundles).toString());
			return;
		}
		
		if(bundles.length == 0) {
			
			println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}
		
		for(Bundle b : bundles) {
			
			String name = BundleUtils.toString(b);
			try
			{
				updateBundle(b, location, keepFiles, out);
				println(NLS.fmt("Operation completed successfully for bundle {0}", name));
			}
				
			catch (BundleException t) 
			{
				println(NLS.fmt("Operation failed for bundle {0}:{1}", name, t.getMessage()));
				
				if (verbose)
					t.printStackTrace(out);
			}
		}
	}
	
	/**
	 * Restarts the bundles passed as arguments, depending on the option passed.
	 * 
	 * @param out  -  the output print stream
	 * @param verbose  -  print verbose error message, if the operation fails; default false
	 * @param order  -  restart the bundles one after another, or first stop all and then start all
	 * @param bundles  -  the bundles on which to perform the requested operation
	 */

	@Command(
		description = "Restarts the selected bundle(s).",
		aliases     = {"rs"})
	public void restart(
		PrintStream out,
		@Option(name = "v", def = "false", description = "Print verbose error message, when the operation fails.")
			boolean verbose,
		@Option(name = "o", def = "true", description = "If this flag is set, bundles are restarted one after another. Otherwise, all bundles are first stopped, and then all started again.")
			boolean order,
		@Argument(description = "The bundles on which to perform the requested operation.")
			Bundle[] bundles)
	{
		if(bundles.length == 0) {
			
			println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}
			
		for(Bundle b : bundles)
		{
			String name = BundleUtils.toString(b);
			// The system bundle is skipped, since stopping it would shut down the framework.
			if( 0 == b.getBundleId() )
			{
				println("The system bundle cannot be restarted! Use 'update' command instead!");
				continue;
			}
			try 
			{
				// A failed stop is reported but the bundle is still started again below.
				b.stop();
			}
			catch (BundleException t) 
			{
				println("Stop operation failed on bundle %s! Error: %s.", name, t.getMessage());
				
				if (verbose)
					t.printStackTrace(out);
			}
			// With -o, the default, each bundle is stopped and started before the next; otherwise
			// all are stopped first and started in a second pass.
			if(order) 
			{
				try 
				{
					b.start();
					println(NLS.fmt("Operation completed successfully for bundle {0}", name));
				}
				catch (BundleException t) 
				{
					println("Start operation failed on bundle %s! Error: %s.", name, t.getMessage());
					
					if (verbose)
						t.printStackTrace(out);
				}
			}
		}
		
		// all bundles are stopped, now start them again
		if(!order) 
		{
			for(Bundle b : bundles)
			{
				String name = BundleUtils.toString(b);
				// The system bundle was reported in the first pass.
				if( 0 == b.getBundleId() )
				{
					continue;
				}
				try 
				{
					b.start();
					println(NLS.fmt("Operation completed successfully for bundle {0}", name));
				}
				catch (BundleException t) 
				{
					println("Start operation failed on bundle %s! Error: %s.", name, t.getMessage());
					
					if (verbose)
						t.printStackTrace(out);
				}
			}
		}
	}
	/**
	 * Uninstalls the bundles passed as arguments.
	 * 
	 * @param out  -  the output print stream
	 * @param verbose  -  print verbose error message, if the operation fails; default false
	 * @param bundles  -  the bundles on which to perform the requested operation
	 */

	@Command(
		description = "Uninstalls the selected bundle(s).",
		aliases     = {"un"})
	public void uninstall(
		PrintStream out,
		@Option(name = "v", def = "false", description = "Print verbose error message, when the operation fails.")
			boolean verbose,
		@Argument(description = "The bundle(s) on which to perform the requested operation.")
			Bundle[] bundles)
	{
		
		if(bundles.length == 0) {
			
			println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}
			
		for(Bundle b : bundles)
		{
			String name = BundleUtils.toString(b);
			
			int state   = b.getState();
			
			// Uninstalling an already uninstalled bundle would throw, so it is reported and
			// skipped.
			if( Bundle.UNINSTALLED == state ) 
			{
				println(NLS.fmt("Bundle {0} is already in required state.", name));
				continue;
			}
			
			try
			{
				b.uninstall();
				println(NLS.fmt("Operation completed successfully for bundle {0}", name));
			}
				
			catch (Throwable t) 
			{
				println(NLS.fmt("Operation failed for bundle {0}:{1}", name, t.getMessage()));
				
				if (verbose)
					t.printStackTrace(out);
			}
		}
	}
	
	/**
	 * Installs the locations passed as arguments. Depending on the options passed, the bundles can be started 
	 * after they are installed and/or installed without copying their jar files to the framework persistent storage.  
	 * 
	 * @param out  -  the output print stream
	 * @param verbose  -  print verbose error message, if the operation fails; default false
	 * @param doFromFile  -  install the bundle, without copying the their jar file(s) in the framework persistent storage. This option doesn't work with URL, but accepts only file and folder locations
	 * @param	startAll  -	the bundle start operation is invoked after all bundles are installed
	 * @param doStart  -  the bundle start operation is invoked after each bundle is installed
	 * @param doTransient  -  the bundle start operation is transient and the persistent auto-start setting of the bundle is not modified
	 * @param doLazy  -  the bundle start operation must activate the bundle according to the bundle's declared activation policy
	 * @param mask  -  the bundle start operation is given the specified mask (see osgi spec.)
	 * @param separateData  -  creates a separate data folder for the bundles outside the default storage area; implies doFromFile
	 * @param locations  -  the list of locations to install
	 */
	
	@Command(
		description = "Installs the selected URL(s) or File(s) as bundle(s).",
		aliases		= {"i"} )
	public void install(
		PrintStream out,
		@Option(name = "v", def = "false", description = "Print verbose error message, when the operation fails.")
			boolean verbose,
		@Option(name = "f", def = "false", description = "Install the bundle, without copying the their jar file(s) in the framework persistent storage. This option doesn't work with URL, but accepts only file and folder locations.")
			boolean doFromFile,
		@Option(name = "S", def = "false", description = "The bundle start operation is invoked after all bundles are installed.")
			boolean startAll,
		@Option(name = "s", def = "false", description = "The bundle start operation is invoked after each bundle is installed.")
			boolean doStart,
		@Option(name = "t", def = "false", description = "The bundle start operation is transient and the persistent auto-start setting of the bundle is not modified.")
			boolean doTransient,
		@Option(name = "l", def = "false", description = "The bundle start operation must activate the bundle according to the bundle's declared activation policy.")
			boolean doLazy,
		@Option(name = "m", def = "0", description = "The bundle start operation is given the specified mask /see Bundle.start(int options)/.")
			int mask,
		@Option(name = "d", def = "false", description = "Creates a separate data folder for the bundle(s) outside the default storage area. If the name of the bundle is <path/to>/bundle.jar, its data folder will become 'path/to/data'. Please note, that this option implies -f.")
			boolean separateData,
		@Argument(description = "The locations from which to install the bundles. It can be a file, folder or URL.")
			String[] locations)
	{
		if(doTransient)
			mask |= Bundle.START_TRANSIENT;
		if(doLazy)
			mask |= Bundle.START_ACTIVATION_POLICY;
		
		// A separate data folder needs the file-based install path, so -d turns on -f.
		if (separateData)
			doFromFile = true;
		
		// -S wins over -s, so each bundle is started once, after the whole batch, and never twice.
		if (startAll)
			doStart = false;
		
		FrameworkAccess fwAccess = getService(FrameworkAccess.class);
		
		List<Bundle> bundles = new ArrayList<Bundle>();
		for(String uri : locations)
		{
			try 
			{
				// Every failure is caught per location, so one bad location never stops the rest;
				// a failed location adds nothing to the list used by startAll.
				Bundle bundle = null;
				
				// The file-based install runs only when the FrameworkAccess service is present;
				// without it, -f and -d quietly fall back to a normal installBundle call.
				if (null != fwAccess && doFromFile) {
					
					// The second argument is the inverse of separateData, so -d passes false here
					// while plain -f passes true.
					bundle = fwAccess.installBundleFromFile(uri, !separateData);
				}
				
				else {
					
					bundle = bundleContext.installBundle(BundleUtils.toURL(uri));
				}
				
				bundles.add(bundle);
				
				if(doStart) 
				{
					// The per-bundle start goes through start(), so the start-level and
					// already-active checks and its messages apply here too.
					start(out, verbose, doTransient, doLazy, mask, new Bundle[]{bundle});
				}
				
				String name = BundleUtils.toString(bundle);
				println(NLS.fmt("Operation completed successfully for bundle {0}", name));
			}
			catch (Throwable t) 
			{
				if (verbose) {
					t.printStackTrace(out);
				} 
				else {
					println("Install failed for location %s! Error: %s.", uri, t.getMessage());
				}
			}
		}
		
		if(startAll) 
		{
			// An empty list reaches start(), which prints its no-matching-bundles message.
			start(out, verbose, doTransient, doLazy, mask, bundles.toArray(new Bundle[bundles.size()]));
		}
	}
	
	/**
	 * Resolves the bundles passed as arguments.
	 * 
	 * @param packageAdmin  -  the PackageAdmin service.
	 * @param bundles  -  the bundles on which to perform the requested operation.
	 */
	@Command(
			description = "Resolves the selected bundle(s).")
	public void resolve(
		PackageAdmin packageAdmin,
		@Argument(description = "The bundles on which to perform the requested operation. If missing, resolve is performed on global scope.", required=false)
		Bundle[] bundles
			)
	{
		// A null array from a missing argument asks for a resolve of all unresolved bundles; the
		// call only sends a request, so the message says so rather than reporting a result.
		packageAdmin.resolveBundles(bundles);
		
		println("Sent request to resolve the following bundles: %s", toString(bundles));
	}
	
	/**
	 * Prints various kinds of information for the bundles passed as arguments.
	 * 
	 * @param out  -  the output print stream
	 * @param doManifest  - print manifest information
	 * @param doProvidedServices  -  print provided services
	 * @param doUsedService  -  print services used by a bundle
	 * @param doRequired  -  print required bundles
	 * @param doFragment  -  print bundle fragment/host information
	 * @param verbose  -  verbosely print all above information
	 * @param bundles  -  the bundles on which to perform the requested operation.
	 */
	@Command(
		description = "Prints information about the selected bundle(s).",
		aliases		= {"d"}	)
	public void details(
		PrintStream out,
		@Option(name = "m", def = "false", description = "Print manifest information.")
			boolean doManifest,
		@Option(name = "s", def = "false", description = "Print the services, provided by this bundle.")
			boolean doProvidedServices,
		@Option(name = "u", def = "false", description = "Print the services, used by this bundle.")
			boolean doUsedService,
		@Option(name = "r", def = "false", description = "Print the required bundles, for this one to operate.")
			boolean doRequired,
		@Option(name = "f", def = "false", description = "Print bundle fragment/host information.")
			boolean doFragment,
		@Option(name = "v", def = "false", description = "Verbosely print all information above.")
			boolean verbose,
		@Argument(description = "The bundles.", required=false)
			Bundle[] bundles)
	{	
		// -v turns on every section regardless of the other flags.
		if (verbose) 
		{
			doFragment = true;
			doRequired = true;
			doUsedService = true;
			doProvidedServices = true;
			doManifest = true;
		}

		for (Bundle b : bundles) 
		{
			println("Information about bundle %s", b);
			println("%22s %s", "ID", String.valueOf(b.getBundleId()));
			println("%22s %s", "State", getBundleState(b));
			println("%22s %s", "Location", b.getLocation());
			println("%22s %s", "Start Level", String.valueOf( b.adapt(BundleStartLevel.class).getStartLevel() ));
			// The data folder is shown only for ACTIVE bundles, since the bundle context is read
			// from an active bundle here.
			if ( Bundle.ACTIVE == b.getState() )
				println("%22s %s", "Data Folder",  b.getBundleContext().getDataFile("").getAbsolutePath() );

			if (doManifest) 
			{
				println("--- Manifest Information ---");
				Utils.print(b.getHeaders(), out);
			}

			if (doProvidedServices) 
			{
				println("--- Provided Services ---");
				ServiceReference<?>[] refs = b.getRegisteredServices();
				
				// The framework returns null, not an empty array, when a bundle registers no
				// services.
				if (null == refs) 
					println("N/A");
				
				else 
				{
					for (ServiceReference<?> ref : refs) 
					{
						print(ref, true, false);
						println("");
					}
				}
			}

			if (doUsedService) 
			{
				println("--- Used Services ---");
				ServiceReference<?>[] refs = b.getServicesInUse();
				
				// A null result means the bundle uses no services.
				if (null == refs) 
					println("N/A");
				
				else 
				{
					for (ServiceReference<?> ref : refs) 
					{
						print(ref, false, true);
						println("");
					}
				}
			}

			if (doRequired) 
			{
				println("--- Required Bundles ---");
				
				PackageAdmin packageAdmin = getService(PackageAdmin.class);
				if (null == packageAdmin) 
					println("Service %s not available!",	"PackageAdmin");
				
				else 
				{
					RequiredBundle[] req = packageAdmin.getRequiredBundles(b.getSymbolicName());
					// A null result means no bundle with this symbolic name is required by others
					// or none is exported.
					if (null == req) 
						println("N/A");
					
					else 
					{
						List<String> names = new ArrayList<String>(req.length);
						for (RequiredBundle rb : req) 
							names.add(BundleUtils.toString(rb.getBundle()));
						println(names.toString());
					}
				}
			}

			if (doFragment) 
			{	
				println("--- Extension Information (Fragment/Host Bundles) ---");
				
				PackageAdmin packageAdmin = getService(PackageAdmin.class);
				if (null == packageAdmin) 
					println("Service %s not available!", "PackageAdmin");
				
				else 
				{
					Bundle[] hosts = packageAdmin.getHosts(b);
					if (null != hosts) 
						println("%22s %s", "Host bundles", toString(hosts));
						
					Bundle[] fragments = packageAdmin.getFragments(b);
					if (null != fragments) 
						println("%22s %s", "Fragment bundles", toString(fragments));
					
					// N/A is printed only when the bundle is neither a fragment nor has fragments
					// attached.
					if(null == hosts && null == fragments) 
						println("N/A");
				}
			}
			
			dashLine();
		}
	}
	
	@Command(
			description = "List the installed bundle(s).")
	public void ls(
		@Option(name = "s", def = "false", description = "Sort the output using the display name.")
			boolean sort,
		@Option(name = "r", def = "false", description = "Sort in reverse order.")
			boolean reverse,
		@Option(name = "i", def = "false", description = "Use case-insensitive sorting.")
			boolean caseInsensitive,
		@Option(name = "n", def = "false", description = "Use the bundle name when displaying it. (default is symbolic name).")
			boolean showName,
		@Option(name = "l", def = "false", description = "Use the bundle location when displaying it. (default is symbolic name).")
			boolean showLocation,
		@Argument(description = "The bundles.", required=false)
			Bundle[] bundles)
	{
		// A missing or empty argument prints nothing, not even the header.
		if(bundles == null || bundles.length == 0) 
			return;
		
		BundleSorter sorter = new BundleSorter();
		sorter.byName = sort;
		sorter.caseInsensitive = caseInsensitive;
		sorter.reverse = reverse;
		// 0 - symbolic name, 1 - location, 2 - name
		sorter.display = showName ? 2 : (showLocation ? 1 : 0);
		
		// sort
		Arrays.sort(bundles, sorter);
		
		// print
		String title = showName ? "Name" : (showLocation ? "Location" : "Symbolic Name");
		println("%4s %-16s %s",
			"ID",  "State", title);
		dashLine();
		
		for (Bundle bundle : bundles) 
		{
			println("%4d %-16s %s", 
				new Long(bundle.getBundleId()),
				getBundleState(bundle),
				getDisplayName(bundle, sorter.display));
		}
	}
	
	/**
	 * Orders bundles by display name or by ID; the reverse flag negates either result.
	 */
	static class BundleSorter implements Comparator<Bundle> 
	{
		boolean byName = false;
		boolean reverse = false;
		boolean caseInsensitive = false;
		int display = 0;
		
		@Override
		public int compare(Bundle b1, Bundle b2)
		{
			int ret;
			if(byName) 
			{
				// Name sorting uses the same key that is displayed, so the listing appears in
				// alphabetical order of the visible column.
				String s1 = BundlesCommands.getDisplayName(b1, display);
				String s2 = BundlesCommands.getDisplayName(b2, display);
				
				if(caseInsensitive) 
				{
					// Both keys are lowered before comparing, so "Abc" and "abc" compare equal and
					// keep their relative order from Arrays.sort, which is stable for objects.
					s1 = s1.toLowerCase();
					s2 = s2.toLowerCase();
				}
				
				ret = s1.compareTo(s2);
			} 
			else 
			{
				long i1 = b1.getBundleId();
				long i2 = b2.getBundleId();
				// An explicit three-way compare avoids casting a long difference to int, which
				// could overflow and flip the sign.
				ret = i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
					
			}
			
			if(reverse) 
				ret *= -1;
			return ret;
		}
	}
	
	/**
	 * Display codes: 1 is location, 2 is bundle name, anything else is symbolic name with version.
	 */
	static String getDisplayName(Bundle bundle, int display) 
	{
		switch(display) {
			
			case 1:
				return bundle.getLocation();
				
			case 2:
				return BundleUtils.getBundleName(bundle);
				
			default:
				return BundleUtils.getSymbolicBundleName(bundle);
		}
	}	
	
	private static final String getBundleState(Bundle b) 
	{
		String state;
		
		switch( b.getState() )
		{
			case Bundle.ACTIVE:
				// The padded ACTIVE string is kept as written; the ls column is already padded to
				// 16 by its format.
				state = "ACTIVE         ";
				break;
		
			case Bundle.RESOLVED:
				state = "RESOLVED";
				break;
		
			case Bundle.INSTALLED:
				state = "INSTALLED";
				break;
				
			case Bundle.UNINSTALLED:
				state = "UNINSTALLED";
				break;
				
			case Bundle.STOPPING:
				state = "STOPPING";
				break;
		
			case Bundle.STARTING:
				state = "STARTING";
				break;
				
			// Any state value outside the six standard ones is shown as UNKNOWN.
			default: 
				state = "UNKNOWN";
		}
	
		return state;
	}
	
	private void updateBundle(Bundle b, String location, boolean keepFiles, PrintStream out) throws BundleException 
	{
		// Keeping data files or a custom location needs FrameworkAccess; without it the update
		// fails, so the caller reports the failure.
		if (keepFiles || location != null) 
		{	
			FrameworkAccess fwAccess = getService(FrameworkAccess.class);
			if (null == fwAccess) 
			{
				throw new BundleException("Service FrameworkAccess not available!");
			}
			
			fwAccess.updateBundle(b, location, keepFiles, out);
		}
		else {
			
			// The standard update reads from the bundle's own update location.
			b.update();
		}
	}
}

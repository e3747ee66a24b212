/*
 * Implements the "fw" console command group that administers an OSGi framework. getCommandsInfo
 * publishes help text, and doExecuteCommand routes a command name and its argument array to one
 * handler; each handler turns IDs, ranges, filters or locations into bundles through BundleUtils
 * and writes its results to the given PrintStream. PackageAdmin and StartLevel are fetched through
 * getService each time they are needed, while init stores FrameworkAccess and the lazy flag in
 * static fields, so the constructor and then init should run before commands are executed. Many
 * commands print "Unsupported command." when a service they need is absent. Several handlers
 * overwrite option slots in the caller's params array with null before matching bundles.
 */
package com.zalnoren.mbs.impl.services.core.commands;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.core.commands.parser.Utils;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.AbstractCommands;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.packageadmin.RequiredBundle;
import org.osgi.service.startlevel.StartLevel;

/**
 *  The implementation of the Framework Pluggable Commands.
 */
public final class DefaultFrameworkPlugable extends AbstractCommands {
	
	/**
	 * Storage root prefix used for "storage:" install locations; built and cached by
	 * getBundleLocation on first use, always ending in a path separator.
	 */
	private String storageRoot = null;
	
	/**
	 * Framework-specific service stored by init; null means extended features (csg, fd,
	 * enable/disable, file installs, keep/URL updates, lazy markers, level-based debug) report as
	 * unsupported or fall back to plain OSGi calls. Static, so it is shared by every instance.
	 */
	private static FrameworkAccess fwAccess;
	
	/**
	 * True unless the property mbs.bundles.lazy equals "false" ignoring case; when true and
	 * fwAccess is present, start, list and the service printers consult the lazy state of bundles
	 * and services.
	 */
	private static boolean useLazy;
	
	/**
	 * Location prefix that install replaces with the storage root; with the default root,
	 * "storage:a.jar" becomes "storage/a.jar" and is installed from file.
	 */
	private static final String SPROTOCOL = "storage:";

	/**
	 * Labels for capinfo output; the indented ones make each capability print as a block under its
	 * name line.
	 */
	private static final String CAPABILITY_NAME = "Capability Name: ";
	private static final String NAMESPACE = "    Namespace: ";
	private static final String ATTRIBUTES = "    Attributes: ";
	private static final String DIRECTIVES = "    Directives: ";
	private static final String PROVIDER = "    Provider: ";
	private static final String VERSION = "    Version: ";
	private static final String REQUIRING = "    Requiring: ";
	private static final String NULL_OBJ = "NULL";

	/**
	 * doDebug treats the debug level equal to this value plus one (13) as unsupported: it is
	 * neither counted nor emitted when -a expands the level list, and the help text leaves it out
	 * as well.
	 */
	private static final int UNSUPPORTED_RESMAN_PARAM = 12;

	/**
	 * Pluggable-level debug flag; print(Throwable, PrintStream) writes stack traces only while it
	 * is true. The constructor sets it, and doDebug and checkForPluggableDebug toggle it.
	 */
	protected static boolean debug;
	
	/**
	 * Most recently constructed instance, assigned at the end of the constructor.
	 */
	public static DefaultFrameworkPlugable instance;
	
	private PackageAdmin getPackageAdmin() {
		return getService(PackageAdmin.class);
	}
	
	/**
	 * The registered PackageAdmin is returned only if it also implements the framework's extended
	 * PackageAdmin type; a null service or a plain OSGi implementation yields null, which pkginfo
	 * reports as unsupported.
	 */
	public com.zalnoren.mbs.framework.packages.PackageAdmin getPackageAdminExtended() {
		Object obj = getPackageAdmin();
		return obj instanceof com.zalnoren.mbs.framework.packages.PackageAdmin
				? (com.zalnoren.mbs.framework.packages.PackageAdmin) obj : null;
	}

	private FrameworkAccess getFrameworkAccess() {
		return getService(FrameworkAccess.class);
	}
	
	private StartLevel getStartLevel() {
		return getService(StartLevel.class);
	}
	
	/**
	 *  The constructor of the commands.
	 *  
	 *  @param bc the <code>BundleContext</code> object of the bundle of these commands.
	 */
	public DefaultFrameworkPlugable(BundleContext bc) {
		// the name of the commands is "fw"
		super(bc, "fw", "Holds the base Framework administration commands.");
		// Enables the pluggable debug flag from the start, so print(Throwable, ...) writes stack
		// traces until the flag is toggled through the debug command.
		debug = true;

		// When mbs.bundles.base is not set, a relative default is stored through PropertyUtils;
		// getBundle supplies the same default on its own lookup, and install and update read the
		// base to complete relative locations.
		String baseLocation = PropertyUtils.getProperty(bc, "mbs.bundles.base");
		if (baseLocation == null) {
			PropertyUtils.setProperty("mbs.bundles.base", "../../../bundles/");
		}
		instance = this;
	}

	/**
	 * Must be called after construction and before commands run: it stores FrameworkAccess and the
	 * lazy flag in static fields, and it always returns true. If it is skipped, fwAccess stays
	 * null and every fwAccess-dependent branch behaves as if the service were missing.
	 */
	public boolean init() {
		fwAccess = getFrameworkAccess();
		// Unset property gives null, which is not "false", so lazy handling is on by default; only
		// an explicit "false" in any letter case turns it off.
		useLazy = ! "false".equalsIgnoreCase(PropertyUtils.getProperty(bundleContext, "mbs.bundles.lazy"));
		return true;
	}

	/**
	 * Help table built once by getCommandsInfo and then returned on every call.
	 */
	CommandInfo[] commandsInfo = null;

	/**
	 *  The method used to get info on each command provided by this <strong>pluggable commands</strong>.
	 *  Each command can have zero or more arguments. Each argument consists of its name and a description.
	 *  
	 *  @return an array of <code>CommandInfo</code> objects. 
	 *  Each <code>CommandInfo</code> consists of name, description and arguments info.
	 */
	public final CommandInfo[] getCommandsInfo() {
		// Built on the first call only, so the form of the debug entry depends on whether fwAccess
		// was already set at that moment; calling this before init fixes the short form for the
		// rest of the instance's life.
		if ( commandsInfo == null ){
			// Twenty-three slots: twenty-two fixed entries written with index++ and the debug
			// entry written into the final slot without incrementing.
			commandsInfo = new CommandInfo[23];

			// A byte is enough here because the highest index reached is 22.
			byte index = 0;
			// Each CommandInfo takes the name and its aliases, a description, and a flat array
			// that alternates argument syntax with its description.
			commandsInfo[index++] = new CommandInfo(
					new String[] {"bundle","b"},
					"Displays all available bundle info.",
					new String[]{
							"[ID]+", "Displays available info for the bundle(s) with the specified ID(s).",
							"[pattern]+","Displays available info for bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"ID-ID", "Displays available info for all bundles within the specified " +
							"interval."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"install","i"},
					"Installs bundles.",
					new String[]{
							"[-s]", "Starts each bundle right after the installation.",
							"[-sb]", "Install all the bundles first and then starts them all " +
							"(batch start).",
							"[-f]", "Installs bundles, without copying their jar files in the " +
							"framework's persistent storage area. This option doesn't accept URLs, " +
							"it works only with jar or folder bundles.",
							"[-d]", "Creates a separate data folder for the bundle(s) outside the default storage area. "+
							"If the name of the bundle is <path/to>/bundle.jar, it's data folder will become 'path/to/data'. " +
							"Please note, that this option implies -f.",
							"[-l]", "Starts the bundle(s) using activation policy after the installation.",
							"<jar|folder|url>+", "The location(s) of the bundle(s). Such a location can be " +
							"of the jar file, or a folder that has the same structure as a jar file." +
							" It can also be any supported by the JVM URL location."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"uninstall", "un"},
					"Uninstalls all the bundles matching the given ID, pattern or range.",
					new String[]{
							"[ID]+", "Uninstalls the bundle(s) with the specified ID(s).",
							"[pattern]+","Uninstalls the bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"[ID-ID]","Uninstalls all bundles within the specified interval."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"start"},
					"Starts bundles.",
					new String[]{
							"[ID]+","Starts the bundle(s) with the specified IDs",
							"[pattern]+","Starts the bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"[ID-ID]", "Starts all bundles within the specified interval.",
							"[-t]", "Starts the bundle(s) transiently.",
							"[-l]", "Starts the bundle(s) with activation policy.",
							"[-tl], [-lt]", "Starts the bundle(s) both transiently and with activation policy.",
							"[-m mask]", "Starts the bundle(s) with the specified int mask as specified in Bundle.start(int options). " +
							"Possible mask flag values are START_TRANSIENT=0x1, START_ACTIVATION_POLICY=0x2 ."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] { "stop" },
					"Stops bundles.",
					new String[]{
							"[ID]+","Stops the bundle(s) with the specified IDs.",
							"[pattern]+","Stops the bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"[ID-ID]", "Stops all bundles within the specified interval.",
							"[-t]", "Stops the bundle(s) transiently.",
							"[-m mask]", "Stops the bundle(s) with the specified int mask as specified in Bundle.stop(int options). " +
							"Possible mask flag values are STOP_TRANSIENT=0x1, IGNORE_STATE=0x40000000 .",
							"[-k]", "Stops the bundle(s) ignoring STARTING/STOPPING state."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"restart", "rs"},
					"Restarts bundles.",
					new String[]{
							"[ID]+","Restarts the bundle(s) with the specified ID(s).",
							"[pattern]+","Restarts the bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"ID-ID", "Restarts all bundles within the specified interval.",
							"[-o]", "Restarts the bundles in the specified order."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"update", "up"},
					"Updates bundles.",
					new String[]{
							"[-k]", "Keeps the data files of the bundles.",
							"[ID]+", "Updates the bundle(s) with the specified ID(s).",
							"ID -l:URL", "Updates the bundle with the specified ID from the specified location.",
							"[pattern]+","Updates the bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"ID-ID", "Updates all bundles within the specified interval."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"services", "serv"},
					"Lists all registered services.",
					new String[]{
							"[-a]", "Prints all registered services in the framework.",
							"[-p]", "Prints the service registration properties.",
							"[-b]", "Prints bundles which use the service.",
							"[-u]", "Prints the services used by the specified bundle.",
							"[-id]", "Prints the service with the specified id.",
							"[-class]", "Prints the services with specified class name.",
							"[ID]+", "Lists the services by bundles' IDs.",
							"[pattern]+", "Lists the services provided by bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"ID-ID", "Lists the services by bundle IDs(given as an interval)."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"manifest","mf"},
					"Prints the manifest headers.",
					new String[]{
							"[ID]+","Prints the manifest of the given bundles' ID(s).",
							"[pattern]+","Prints the manifest of the given bundles' URL(s).",
							"ID-ID","Prints the manifest of the given bundle IDs' interval."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"list", "ls"},
					"Lists all installed bundles.",
					new String[]{
							"[-s]", "Sorts the bundles by the display name, instead of by bundle ID.",
							"[-r]", "Sorts in reverse order.",
							"[-i]", "Case-insensitive sorting.",
							"[-n]", "Use the bundle name when displaying it.",
							"[-l]", "Use the bundle location when displaying it.",
							"[pattern]+","List only bundles, matching the specified patterns." +
							"An empty pattern would list all bundles." +
							" Otherwise the pattern will match against bundle ID, range, substring match against " +
							"the bundle symbolic name or location or even an LDAP filter," +
							"that is used to match against bundle manifest headers.",
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"updatemode", "um"},
					"Prints the update/uninstall mode or changes it to a specified value.",
					new String[]{
							"eager", "Sets the EAGER update/uninstall mode.",
							"lazy", "Sets the LAZY update/uninstall mode."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"pkginfo","pkg"},
					"Prints info for all (or for the specified) packages in the framework.",
					new String[]{
							"PKG {PKG}","Prints info for the specified packages."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"capinfo"},
					"Prints info about non-package capabilities in the framework.",
					new String[]{
							"[-ns]", "Specifies capability namespace.",
							"CAP {CAP}", "Prints info only for the specified capabilities."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"resolve", "r"},
					"Resolves the specified bundle(s).",
					new String[]{
							"[ID]+",	"The list of bundle IDs to resolve.",
							"[pattern]+","Resolves any bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"required", "rq"},
					"Prints information on whether the specified bundles are required, and if it is so," +
					" also prints from which bundles they are required.",
					new String[]{
							"[ID]+",	"Checks if the bundle(s) with the specified ID(s) are required.",
							"[pattern]+","Checks the bundle(s)" +
							" matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location.",
							"[ID-ID]", "Checks all bundles within the specified interval."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"extinfo","ei"},
					"Prints info for extension bundles - the host or the fragment bundles.",
					new String[]{
							"ID",	"The ID of the bundle, for which extension info is requested."
					}
			);

			// A null argument array marks a command that takes no parameters.
			commandsInfo[index++] = new CommandInfo(
					new String[] { "csg" },
					"Clears storage garbage.",
					null
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"startlevel","sl"},
					"Changes or retrieves start levels of bundles," +
					" specified by mandatory parameters, on the framework.",
					new String[]{
							"[-fwsl]", "Retrieves start level of the framework.",
							"[-fwsl] level", "Changes start level of the framework to the specified level.",
							"[-ibsl]", "Retrieves initial bundle start level.",
							"[-ibsl] level", "Changes initial bundle start level to the specified level.",
							"ID", "Retrieves start level of the specified bundle.",
							"ID level", "Changes start level of the specified bundle to the specified level.",
							"URL", "Retrieves start level of the specified bundle.",
							"URL level", "Changes start level of the specified bundle to the specified level."
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"refreshpackages", "rp"},
					"Forces refreshing of packages of all, or specified, bundles in the framework.",
					new String[]{
							"[ID]+", "Refreshes packages of the bundle(s) with the specified ID(s).",
							"[pattern]+", "Refreshes packages of bundle(s) matching the " +
							"given filter. It could be an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location. "
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] { "flushdumps", "fd" },
					"Flush dumps to file.",
					null
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"enable"},
					"Enables bundles' resolving.",
					new String[]{
							"[pattern]+", "Allow bundles' resolving for any bundle(s) matching the " +
							"given filter. It could be bundle ID; an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location."	
					}
			);

			commandsInfo[index++] = new CommandInfo(
					new String[] {"disable"},
					"Disable bundles' resolving.",
					new String[]{
							"[pattern]+", "Do not allow resolving of any bundle(s) matching the " +
							"given filter. It could be bundle ID; an LDAP filter," +
							" that is used to match against bundle manifest headers, or a substring " +
							"match against the bundle symbolic name or location."	
					}
			);

			// Without FrameworkAccess, doDebug can only toggle the pluggable's own flag, so the
			// help lists no numeric levels.
			if ( fwAccess == null ) {
				commandsInfo[index] = new CommandInfo(
						new String[] {"debug","d"},
						"Switches the debug level.",
						null
				);
			} else {
				// The levels cover doDebug's accepted range of 1 to 23 and omit 13, which doDebug
				// skips when expanding -a; level 18 is also handled locally by
				// checkForPluggableDebug to toggle the pluggable flag.
				commandsInfo[index] = new CommandInfo(
						new String[] {"debug","d"},
						"Shows the current state of the debug mode, " +
						"or switches on debug options for specified values.",
						new String[]{
								"[-a]", "Changes all debug states.",
								"0", "No debug.",
								"1", "Debug for Framework.",
								"2", "Debug for Packages.",
								"3", "Debug for Services.",
								"4", "Debug for Events.",
								"5", "Debug for Bundles.",
								"6", "Debug for Class Provider.",
								"7", "Debug for Storage.",
								"8", "Debug for Boot.",
								"9", "Debug for Handlers.",
								"10", "Debug for Security(Simple).",
								"11", "Debug for Security(Intermediate).",
								"12", "Debug for Security(Full).",
								"14", "Debug for Start Level Service.",
								"15", "Debug for Framework Access Service.",
								"16", "Debug for Fault Manager Service.",
								"17", "Debug for Certificate Manager.",
								"18", "Debug for Framework Pluggable Service.",
								"19", "Debug for Transaction Manager.",
								"20", "Debug for Comms Module.",
								"21", "Debug for Restart Manager.",
								"22", "Debug for the Platform State Service.",
								"23", "Debug for Backup Admin."
						}
				);
			} 

		}
		return commandsInfo;
	}

	//run the execute methods after parsing
	public void doExecuteCommand(String command, String[] params, PrintStream stream) {
		// A null or empty command is reported with the same message as an unknown one.
		if (command == null || command.length() == 0) {
			stream.println(NLS.fmt("No such command: {0}!", command));
		} else if (command.equals("b") || command.equals("bundle")) {
			bundleDescription(params, stream);
		} else if (command.equals("csg")) {
			// csg and fd are delegated entirely to FrameworkAccess and have no fallback when it is
			// absent.
			if (fwAccess != null) {
				fwAccess.clearStorageGarbage(stream);
			} else { // will have no results in case the required services are not
				// available, e.g. in case the functionality is not needed
				stream.println("Unsupported command.");
			}
		} else if (command.equals("capinfo")) {
			// Parses capinfo arguments: "-ns X" sets the namespace (the last one wins) and
			// consumes X; every other argument is a capability name. For ["-ns", "osgi.ee",
			// "JavaSE"] the namespace is osgi.ee and names is [JavaSE]; a trailing "-ns" with no
			// value is kept as a name.
			String namespace = null;
			List<String> names = new ArrayList<String>(params.length + 1);
			for (int i = 0; i < params.length; i++) {
				if ( i < params.length - 1 && "-ns".equalsIgnoreCase(params[i])) {
					namespace = params[i + 1];
					i++;
				} else {
					names.add(params[i]);
				}
			}
			boolean found = false;
			// With no names, a null name makes getCapabilityInfo print every capability in the
			// chosen namespace, or in all namespaces when none was given.
			if (names.isEmpty()) {
				found = getCapabilityInfo(null, stream, namespace);
			} else {
				for (int i = 0; i < names.size(); i++) {
					// The OR keeps querying every name after a match, so all matching names are
					// printed and the message below appears only when none matched.
					found |= getCapabilityInfo(names.get(i), stream, namespace);					
				}
			}
			if (!found) {
				stream.println("No capabilities found!");
			}
		} else if (command.equals("d") || command.equals("debug")) {
			doDebug(params, stream);
		} else if ("disable".equals(command)) {
			setResolvable(params, stream, false);
		} else if ("extinfo".equals(command) || "ei".equals(command)){
			extinfo(params, stream);
		} else if ("enable".equals(command)) {
			setResolvable(params, stream, true);
		} else if (command.equals("flushdumps") || command.equals("fd")) {
			if (fwAccess != null) {
				fwAccess.flushDumps();
			} else {
				stream.println("Unsupported command.");
			}
		} else if (command.equals("install") || command.equals("i")) {
			install(params, stream);
		} else if (command.equals("list") || command.equals("ls")) {
			list(stream, params);
		} else if (command.equals("manifest") || command.equals("mf")) {
			printManifest(params, stream);
		} else if (command.equals("pkginfo") || command.equals("pkg")) {
			// The extended PackageAdmin is fetched again for each call below rather than kept in a
			// local.
			if (getPackageAdminExtended() != null) {
				try {
					if (params.length == 0) {
						// A null package name is passed to request information for all packages.
						getPackageAdminExtended().getPackage(null, stream);
					} else {
						// possibility to perform printing of any required packages
						int i = 0;
						// Packages are printed in argument order; an IOException from any of them
						// ends the loop, and the remaining names are not printed.
						while (i < params.length) {
							getPackageAdminExtended().getPackage(params[i++], stream);
						}
					}
				} catch (IOException ioExc) {
					stream.println(ioExc.toString());
				}
			} else {
				stream.println("Unsupported command.");
			} 
		} else if (command.equals("restart") || command.equals("rs")) {
			restart(stream, params);
		} else if (command.equals("refreshpackages") || command.equals("rp")) {
			refreshPackages(stream, params);
		} else if ("resolve".equals(command) || "r".equals(command)) {
			resolve(params, stream);
		} else if ("required".equals(command) || "rq".equals(command)) {
			required(params, stream);
        } else if (command.equals("services") || command.equals("serv")) {
			services(params, stream);
		} else if (command.equals("start")) {
			start(params, stream);
		} else if (command.equals("stop")) {
			stop(params, stream);
		} else if (command.equals("startlevel") || command.equals("sl")) {
			setStartLevel(params, stream);
		} else if (command.equals("uninstall") || command.equals("un")) {
			uninstall(params, stream);
		} else if (command.equals("update") || command.equals("up")) {
			update(params, stream);
		} else if (command.equals("um") || command.equals("updatemode")) {
			updatemode(params, stream);
		} else {
			stream.println(NLS.fmt("No such command: {0}!", command));
		}
	}

	/**
	 *   This method is used to set new debug mode. 
	 */
	private void doDebug(String[] params, PrintStream stream){
		// Options are scanned first: -a selects inversion mode, and any other dash argument is
		// reported but left in params, where it is later ignored by the -a path or passed on
		// unchanged otherwise.
		if (fwAccess != null) {
			boolean all = false;
			for (int i = 0; i < params.length; i++) {
				if (params[i].equals("-a")) {
					all = true;
				} else if (params[i].length() > 0 && params[i].charAt(0) == '-') {
					stream.println(NLS.fmt("Unsupported option: {0} ", params[i]));
				}
			}
			String[] newParams;
			// Valid levels run from 1 to 23; without the unsupported level 13 there are 22 of
			// them.
			int maxDebugLevel = 23;
			int maxDebugLevelNoUnsup = 22;
			if (all) {
				if (params.length == 0) {
					newParams = new String[maxDebugLevelNoUnsup];
					for (int i = 0; i < maxDebugLevelNoUnsup; i++) {
						int j = i;
						if (i == UNSUPPORTED_RESMAN_PARAM) {
							j++;
						}
						j++;
						newParams[i] = String.valueOf(j);
					}
				} else {
					// With -a and explicit level numbers, the list sent to the framework holds
					// every level from 1 to 23 except the ones named and except 13. For "-a 5 7",
					// count becomes 2, newParams gets 22 - 2 = 20 slots, and the loop below emits
					// 1-4, 6, 8-12 and 14-23, which is 20 values.
					boolean[] include = new boolean[maxDebugLevel];
					int count = 0;
					for (int i = 0; i < params.length; i++) {
						// Dash arguments were already reported in the first scan and are skipped
						// here.
						if (params[i].length() > 0 && params[i].charAt(0) == '-') {
						} else {
							try {
								int number = Integer.parseInt(params[i]);
								if (number < 1 || number > maxDebugLevel) {
									stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));
								} else {
									// count each level only once and skip the unsupported one
									if (!include[number - 1] && number != UNSUPPORTED_RESMAN_PARAM + 1) {
										count++;
									}
									include[number - 1] = true;
								}
							} catch (Exception exc) {
								stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));
							}
						}
					}
					if (include.length > UNSUPPORTED_RESMAN_PARAM){
						newParams = new String[maxDebugLevelNoUnsup - count];
					} else {
						newParams = new String[maxDebugLevel - count];
					}
					count = 0;
					// i is incremented inside the test, so include[i] is read for level i+1 and i
					// then holds that level when it is compared with 13 and emitted.
					for (int i = 0; i < include.length;) {
						if (!include[i++] && i != (UNSUPPORTED_RESMAN_PARAM + 1)) {
							newParams[count++] = String.valueOf(i);
						}
					}
				}
			} else {
				// Without -a the arguments go to the framework unchanged, including any dash
				// options that were reported as unsupported.
				newParams = params;
			}
			// The same list goes both to the framework and to the pluggable's own handler; "No
			// debug." is printed only when the framework reports no debug on, the local flag is
			// off, and the local handler printed nothing.
			boolean isDebugOn = fwAccess.debug(newParams, stream);
			boolean printed = checkForPluggableDebug(newParams, stream);
			if (!isDebugOn && !debug && !printed) {
				stream.println("No debug.");
			}
		} else {
			// Without FrameworkAccess every argument is ignored and the command only flips the
			// pluggable flag.
			debug = !debug;
			if (debug) {
				stream.println("Debug for Framework Pluggable");
			} else {
				stream.println("No debug.");
			}
		}
	}

	/**
	 *  Prints description of the bundles if the command is <code>bundle</code>.
	 *
	 *  @param params
	 *  @param stream the <code>PrintStream</code> used to print the result of the command 
	 */
	private final void bundleDescription(String[] params, PrintStream stream) {
		if (params != null && params.length != 0) {
			// A null result means nothing matched; each bundle is described inside its own try, so
			// a failure on one bundle is reported and the rest are still printed.
			Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);
			if ( bundles == null ){
				stream.println( "No matching bundles found. Cannot perform the requested operation!" );
			} else {
				for ( int i = 0; i < bundles.length; i++ ) {
					try{
						description( bundles[i], stream );
					}catch( Throwable t ){
						stream.println( NLS.fmt( "Error! Operation on bundle {0} failed:", bundles[i] ) );
						print( t, stream );
					}
				}
			}
		} else {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
		}
	}

	/**
	 *  Prints description of the bundle.
	 *
	 *  @param b
	 *  @param stream the <code>PrintStream</code> used to print the result of the command
	 */
	private void description(Bundle b, PrintStream stream) {
		// Prints a two-column table: print(stream, 23, label) pads each label to column 23 and the
		// value follows on the same line.
		stream.println(NLS.fmt("Information for bundle with ID {0}", Long.toString(b.getBundleId())));
		stream.print("Characteristic");
		// "Characteristic" is 14 characters, and the 9 added spaces bring the header to column 23,
		// the same width as the labels below.
		PCommandsUtils.printChars(stream, ' ', 9, false);
		stream.println("Description");
		PCommandsUtils.printChars(stream, '-', 70, true);
		// Bundle-Name and Bundle-Description rows appear only when those headers are present;
		// every other row is always printed, with "None" or -1 when there is nothing to show.
		Dictionary headers = b.getHeaders();
		Object value = headers.get("Bundle-Name");
		// bundle name
		if (null != value) {
			print (stream, 23, "Bundle Name");
			stream.println(value);
		}
		// bundle description
		value = headers.get("Bundle-Description");
		if ( null != value ) {  
			print(stream, 23, "Bundle Description");
			PCommandsUtils.fillColumnTokenized(stream, 23, value.toString());
		}
		// id
		print(stream, 23, "Bundle ID");
		stream.println(b.getBundleId());
		// symbolic name
		print(stream, 23, "Bundle Symbolic Name");
		stream.println(b.getSymbolicName());
		// version
		print(stream, 23, "Bundle Version");
		stream.println(b.getVersion());
		// status
		print(stream, 23, "Bundle State");
		stream.println(getBundleState(b));
		// location
		print(stream, 23, "Bundle Location");
		stream.println(b.getLocation());
		// start level
		print(stream, 23, "Bundle Start Level");
		StartLevel startLevel = getStartLevel();
		// -1 stands for "no StartLevel service", since real start levels are positive.
		stream.println(startLevel == null ? -1 : startLevel.getBundleStartLevel(b));
		print(stream, 23, "Bundle Signers");
		getCertificates(b, stream);
		parseHeaders(b, stream, "Import-Package", "Imported Packages");
		parseHeaders(b, stream, "DynamicImport-Package", "Dynamic Import");
		parseHeaders(b, stream, "Export-Package", "Exported Packages");
		parseHeaders(b, stream, "Require-Bundle", "Required Bundles");
		// A non-null result is treated as the host specification: its text decides between the
		// fragment and extension labels, and findHosts takes the host name from its first clause.
		String host = Utils.isFragment(b);
		print(stream, 23, "Fragment/Extension");
		if (host == null) {
			stream.println("No");
		} else {
			stream.print("Yes ");
			if (host.indexOf("extension") == -1) {
				stream.println("[fragment]");
			} else {
				stream.println(" [extension]");
			}
			print(stream, 23, "Host Bundles");
			findHosts(b, host, stream);
		}
		// Attached fragments are listed only for non-fragment bundles, because a fragment cannot
		// host other fragments.
		if (host == null) {
			print(stream, 23, "Attached Fragments");
			findFragments(b, stream);
		}
		parseHeaders(b, stream, "Provided-Services", "Provided Services");
		String filter = null;
		print(stream, 23, "Lazy Filter");
		if ((filter = (String) headers.get("Lazy-Filter")) != null) {
			stream.println(filter);
		} else {
			stream.println("None");
		}
		print(stream, 23, "Lazy Manifest Filter");
		if ((filter = (String) headers.get("Lazy-ManifestFilter")) != null) {
			stream.println(filter);
		} else {
			stream.println("None");
		}
		// Only an ACTIVE bundle is asked for its data root, because Bundle.getBundleContext
		// returns null unless the bundle is STARTING, ACTIVE or STOPPING.
		if (b.getState() == Bundle.ACTIVE) {
			File root = ((b.getBundleContext())).getDataFile("");
			stream.println(NLS.fmt("Data Root Directory    {0}",root.getAbsolutePath()));
		}
		print(stream, 23, "Registered Services");
		registered(b, stream);
		print(stream, 23, "Used Services");
		used(b, stream);
	}

	/*
	 *  Prints description of the service.
	 */
	private void serviceDescripton(ServiceReference servRef, PrintStream stream,
			boolean usingBundles, boolean list) {
		// Used by description for both registered and in-use services; each line after the first
		// is indented by 23 so the block sits in the value column of the bundle table.
		Long id = (Long) servRef.getProperty(Constants.SERVICE_ID);
		if (id == null) {
			stream.println("Service ID is not available");
		} else {
			stream.print("Service with ID ");
			stream.println(id.toString());
		}
		PCommandsUtils.printSpaces(stream, 23, 0);
		// OBJECTCLASS is always set by the framework for a registered service, so objectClasses is
		// not checked for null.
		String[] objectClasses = (String[]) servRef.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
		stream.print("Object Class");
		if(objectClasses.length > 1) {
			stream.print("es");
		}
		stream.println(":");
		for (int i = 0; i < objectClasses.length; i++) {
			PCommandsUtils.printSpaces(stream, 23, 0);
			stream.println(objectClasses[i]);
		}

		// The real or fake marker is shown only for registered services (list is true) and only
		// when FrameworkAccess is present; with lazy handling off, every service is printed as
		// real.
		if ( fwAccess != null && list ) {
			PCommandsUtils.printSpaces(stream, 23, 0);
			stream.println(
					useLazy && fwAccess.isLazyServiceReferenced(servRef) ?
							"[Fake Service Object]" : "[Real Service Object]"
			);
		}

		String[] keys = servRef.getPropertyKeys();
		// service.id and objectClass are printed above, so the "Other Service Properties" block is
		// printed only when there are more than two keys, and those two keys are skipped inside
		// it.
		if (keys != null && keys.length > 2) {
			PCommandsUtils.printSpaces(stream, 23, 0);
			stream.println("Other Service Properties:");
			for (int i = 0; i < keys.length; i++) {
				if (!keys[i].equals(Constants.SERVICE_ID) && !keys[i].equals(org.osgi.framework.Constants.OBJECTCLASS)) {
					PCommandsUtils.printSpaces(stream, 23, 0);
					Object obj = servRef.getProperty(keys[i]);
					// An array value prints its first element on the key's line and each further
					// element on its own line at column 41 (23 + 18); an empty array prints
					// nothing, not even the key.
					if (obj instanceof Object[]) {
						Object[] arr = (Object[]) obj;
						if ( arr.length > 0 ){
							stream.print(keys[i]);
							PCommandsUtils.printSpaces(stream, 18, keys[i].length());
							stream.println(arr[0].toString());
							for ( int l = 1; l < arr.length; l++){
								PCommandsUtils.printSpaces(stream, 23 + 18, 0);
								stream.println(arr[l].toString());
							}
						}
					} else {
						stream.print(keys[i]);
						PCommandsUtils.printSpaces(stream, 18, keys[i].length());
						stream.println(obj.toString());
					}
				} 
			}
		}
		// Using bundles are listed as the ID padded to 10 characters followed by the symbolic
		// name, or "[no symbolic name]" when the bundle has none.
		if ( usingBundles ) {
			PCommandsUtils.printSpaces(stream, 23, 0);

			Bundle[] using = servRef.getUsingBundles();
			if ( using == null || using.length == 0){
				stream.println ("No bundles are currently using that service");
			} else {
				stream.println ("Bundles currently using this service:");
				for (int j = 0; j < using.length; j++) {
					String usingID = "ID " + using[j].getBundleId();
					PCommandsUtils.printSpaces(stream, 23, 0);
					stream.print(usingID);
					PCommandsUtils.printSpaces(stream, 10, usingID.length());
					String name = using[j].getSymbolicName();
					stream.println(name == null ? "[no symbolic name]" : name);
				}
			}
		}
		stream.println();
	}

	/*
	 *  Gets info for the services used by the bundle.
	 */
	private void used(Bundle b, PrintStream stream) {
		// Padding is added only between entries: serviceDescripton ends each entry with an empty
		// line, and the next entry's first line must start in the value column, while the first
		// entry follows the label printed by description.
		ServiceReference[] beingUsed = b.getServicesInUse();

		if (beingUsed == null || beingUsed.length == 0) {
			stream.println("None");
		} else {
			for (int i = 0; i < beingUsed.length; i++) {
				serviceDescripton(beingUsed[i], stream, false, false);
				if ( i < beingUsed.length - 1) {
					PCommandsUtils.printSpaces(stream, 23, 0);
				}
			}
		}
	}

	/*
	 *  Gets info for the services registered by the bundle.
	 */
	private void registered(Bundle b, PrintStream stream) {
		// Same layout as used, but each registered service also lists its using bundles and the
		// real or fake marker.
		ServiceReference[] regs = b.getRegisteredServices();

		if (regs == null || regs.length == 0) {
			stream.println("None");
		} else {
			for (int i = 0; i < regs.length; i++) {
				serviceDescripton(regs[i], stream, true, true);
				if (i < regs.length - 1) {
					PCommandsUtils.printSpaces(stream, 23, 0);
				}
			}
		}
	}

	/**
	 * Scans the current revision of every installed bundle. For resolved bundles, the provided
	 * wires map each capability to the revisions that require it; that map is merged with the
	 * declared capabilities of the namespace, and each non-package capability whose name matches
	 * is printed with its attributes, directives, version, provider and requirers. Returns true if
	 * anything was printed.
	 */
	private boolean getCapabilityInfo(String name, PrintStream stream, final String namespace) {
		Bundle[] bundles = bundleContext.getBundles();
		boolean found = false;
		synchronized (bundles) {
			for (Bundle b : bundles) {
				// Bundles with no current revision are skipped.
				BundleRevision rev = b.adapt(BundleRevision.class);
				if (rev == null) {
					continue;
				}
				// An unresolved bundle has no wiring, so useMap stays null and its capabilities
				// are printed without a Requiring line.
				BundleWiring wiring = rev.getWiring();
				Map<Capability, List<BundleRevision>> useMap = null;
				if (wiring != null) {
					// A null namespace asks for wires of every namespace, and
					// rev.getCapabilities(null) likewise returns all capabilities, which is how
					// capinfo without -ns covers everything.
					List<BundleWire> lw = wiring.getProvidedWires(namespace);
					useMap = new Hashtable<Capability, List<BundleRevision>>(4);
					if (lw != null) {
						for (BundleWire w : lw) {
							List<BundleRevision> usedBy = useMap.get(w.getCapability());
							if (usedBy == null) {
								usedBy = new LinkedList<BundleRevision>();
								usedBy.add(w.getRequirer());
								useMap.put(w.getCapability(), usedBy);
							} else {
								usedBy.add(w.getRequirer());
							}
						}
					}
				}
				// The set joins wired and declared capabilities, so a capability that is both
				// declared and wired is printed once.
				Set<Capability> capabilities = useMap == null ? new HashSet<Capability>() :
					new HashSet<Capability>(useMap.keySet()); 
				capabilities.addAll(rev.getCapabilities(namespace));
				for (Capability c : capabilities) {
					if (PackageNamespace.PACKAGE_NAMESPACE.equals(c.getNamespace())) {
						continue;
					}
					Map<String, Object> ca = c.getAttributes();
					// The display name is the attribute keyed by the capability's own namespace;
					// for example, an osgi.ee capability with osgi.ee=JavaSE is named JavaSE.
					// Without such an attribute, the namespace itself is the name.
					Object cname = ca.get(c.getNamespace());
					if (cname == null) {
						cname = c.getNamespace();
					}
					if (name != null && !name.equals(cname)) {
						continue;
					}
					found = true;
					stream.print(CAPABILITY_NAME);
					if (name != null) {
						stream.println(name);
					} else {
						stream.println(cname);
					}
					stream.print(NAMESPACE);
					stream.println(c.getNamespace());
					stream.println(ATTRIBUTES + ca.toString().intern());
					stream.println(DIRECTIVES + c.getDirectives().toString().intern());
					// Version and Provider are written with print, so they share one line with the
					// Requiring list, or with a bare line end when the bundle has no wiring.
					Object cv = ca.get("version");
					stream.print(VERSION + (cv != null ? cv : NULL_OBJ));
					stream.print(PROVIDER + rev);
					if (useMap != null) {
						stream.print(REQUIRING);
						// A capability with no wire from this bundle gets "[]" rather than null.
						stream.println(useMap.get(c) != null ? useMap.get(c) : "[]");
					} else {
						stream.println();
					}
					stream.println();
				}
			}
		}
		return found;
	}

	/*
	 *  Gets info for the fragments attached to the specified bundle.
	 */
	private void findFragments(Bundle b, PrintStream stream) {
		// getFragments returns null when no fragments are attached, which prints "None"; otherwise
		// one row per fragment shows its ID, symbolic name and version.
		Bundle[] bundles = getPackageAdmin().getFragments(b);
		if ( bundles == null ){
			stream.println("None");
			return;
		}
		for (int i = 0; i < bundles.length; i++)	{
			stream.println(bundles[i].getBundleId() + " " + bundles[i].getSymbolicName()
					+ " "+ bundles[i].getVersion());
			if ( i < bundles.length - 1){
				PCommandsUtils.printSpaces(stream, 23, 0);
			}
		}
	}

	/*
	 *  Gets info for the hosts of the specified bundle.
	 */
	private void findHosts(Bundle b, String host, PrintStream stream){
		// Only the part of the host specification before the first ';' is shown when the fragment
		// is not attached; for example, "org.host;bundle-version=1.0" prints "org.host [not
		// attached]".
		int end = host.indexOf(';');
		if (end == -1) {
			end = host.length();
		}
		Bundle[] hosts = getPackageAdmin().getHosts(b);
		if (hosts == null) {
			stream.println(host.substring(0, end).trim() + " " + "[not attached]");
		} else {
			for (int i = 0; i < hosts.length; i++) {
				stream.println(hosts[i].getBundleId() + " " + hosts[i].getSymbolicName()
						+ " " + hosts[i].getVersion() + " " + "[attached]");
				if (i < hosts.length - 1	) {
					PCommandsUtils.printSpaces(stream, 23, 0);
				}
			}
		}
	}

	/*
	 *  Gets description info from the bundle manifest.
	 */
	private void parseHeaders(Bundle b, PrintStream stream, String key, String keyToPrint) {
		// A missing header still gets its label (keyToPrint, or the header key when that is null)
		// followed by "None", so every section of description appears; present headers are
		// formatted by Utils.print.
		Dictionary headers = b.getHeaders();
		String value = (String) headers.get(key);
		if (value == null){
			if ( keyToPrint != null ) {
				print(stream, 23, keyToPrint);
			} else { // fall back to the header name
				print(stream, 23, key);
			}
			stream.println("None"); //$NON-NLS-1$
			return;
		}
		Utils.print(headers, key, stream, keyToPrint);
	}

	/**
	 * Prints the subject DN of each signer, taken from the map keys, which
	 * Bundle.getSignerCertificates defines as the signer certificates; rows after the first are
	 * indented to column 23.
	 */
	private void getCertificates(Bundle b, PrintStream stream) {
		Map signersMap = b.getSignerCertificates(Bundle.SIGNERS_ALL);
		if ( signersMap == null || signersMap.size() == 0) {
			stream.println("None"); //$NON-NLS-1$
		} else {
			Set signers = signersMap.entrySet();
			Iterator iter = signers.iterator();
			Map.Entry entry = null;
			X509Certificate certificate = null;
			while (iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				certificate = (X509Certificate)entry.getKey();
				stream.println(certificate.getSubjectDN());
				if(iter.hasNext()) {
					PCommandsUtils.printSpaces(stream, 23, 0);
				}
			}
		}
	}

	/**
	 *  Changes or retrieves the start level of the framework, the initial
	 *  bundle start level or the start level of a bundle.
	 */
	private final void setStartLevel(String[] params, PrintStream stream) {
		// Accepted forms: "-fwsl [level]", "-ibsl [level]", or a bundle ID or location followed by
		// an optional level. One argument reads the value, two or more set it, and arguments past
		// the second are ignored.
		if (null == getStartLevel()) {
			stream.println("Start Level Service is not available!");
			return;
		}

		if ((params == null) || (params.length <= 0)) {
			stream.println("Missing BID or location parameter!");
			return;
		}
		try {
			boolean get = (params.length == 1);
			if (params[0].equals("-fwsl")) {
				if (get) {
					int level = getStartLevel().getStartLevel();
					stream.println(NLS.fmt("Start level of framework is {0}", Integer.toString(level)));
				} else {
					try {
						// Integer.decode also accepts hexadecimal and octal, so "-fwsl 0x10" sets
						// level 16, while a bundle level below goes through parseInt and must be
						// decimal.
						Integer val = Integer.decode(params[1]);
						getStartLevel().setStartLevel(val.intValue());
						stream.println(NLS.fmt("Start level of framework was set to {0}", val));
					} catch (Throwable t) {
						print(t, stream);
					}
				}
			} else if (params[0].equals("-ibsl")) {
				if (get) {
					int level = getStartLevel().getInitialBundleStartLevel();
					stream.println(NLS.fmt("Initial bundle start level is {0}", Integer.toString(level)));
				} else {
					try {
						Integer val = Integer.decode(params[1]);
						getStartLevel().setInitialBundleStartLevel(val.intValue());
						stream.println(NLS.fmt("Initial bundle start level was set to {0}", val));
					} catch (Throwable t) {
						print(t, stream);
					}
				}
			} else {
				// getBundle accepts either a numeric ID or a location, with relative locations
				// completed with the bundles base.
				Bundle b = getBundle(params[0]);
				if (b != null) {
					if (get) {
						try {
							int level = getStartLevel().getBundleStartLevel(b);
							stream.println(NLS.fmt("Start Level of bundle {0} is {1}", b.getLocation(), Integer.toString(level)));
						} catch (Throwable t) {
							print(t, stream);
						}
					} else {
						try {
							int level = Integer.parseInt(params[1]);
							getStartLevel().setBundleStartLevel(b, level);
							stream.println(NLS.fmt("Start Level of bundle {0} was set to {1}", params[0], Integer.toString(level)));
						} catch (Throwable t) {
							print(t, stream);
						}
					}
				} else {
					stream.println("No matching bundles found. Cannot perform the requested operation!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  Forces refreshing of packages of all or specified, bundles in the framework.
	 */
	private final void refreshPackages(PrintStream stream, String[] params) {
		if ( null == getPackageAdmin() ) {
			stream.println("Package Admin Service is not available!");
			return;
		}

		// When params is empty, bundles is null, which asks PackageAdmin to refresh all pending
		// bundles; patterns that match nothing refresh nothing.
		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		// A null result with arguments means the patterns matched nothing; without arguments, a
		// null result is passed on to request a refresh of all pending bundles.
		if (bundles == null && params.length > 0) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}
		try {
			// PackageAdmin.refreshPackages runs asynchronously, so the message only confirms that
			// the request was sent.
			getPackageAdmin().refreshPackages(bundles);
			stream.println("A \"refreshPackages\" command is sent to the Package Admin Service!");
		} catch (Throwable t){
			print(t, stream);
		}
	}

	/**
	 *  If there are no parameters, this method prints the update/uninstall mode.
	 *  If there is one parameter with a value "eager" or "lazy", this method sets
	 *  the update/uninstall mode according this value.
	 */
	public static void updatemode(String[] params, PrintStream stream) {
		// As a static method it has no bundleContext field, so the context comes from the bundle
		// that loaded this class. The mode is read from mbs.update with "eager" as the default,
		// and only the exact lowercase words "eager" and "lazy" are accepted.
		BundleContext bundleContext = FrameworkUtil.getBundle(DefaultFrameworkPlugable.class).getBundleContext();
		if (params.length == 0){
			stream.println(NLS.fmt("The update/uninstall mode is {0}.",
					PropertyUtils.getProperty(bundleContext, "mbs.update", "eager")));
		} else {
			if (params[0].equals("eager") || params[0].equals("lazy")) {
				PropertyUtils.setProperty("mbs.update", params[0]);
				stream.println(NLS.fmt("The update/uninstall mode is set to {0}.", params[0]));
			} else {
				stream.println(NLS.fmt("Update/uninstall mode {0} not supported!", params[0]));
				stream.println(NLS.fmt("The update/uninstall mode is {0}.",
						PropertyUtils.getProperty(bundleContext, "mbs.update", "eager")));
			}
		}
	}

	/**
	 *  Prints the manifest of the given bundles.
	 *
	 *  @param params the parameters of the command
	 */
	private final void printManifest(String [] params, PrintStream stream) {
		// Each matched bundle's headers are printed by Utils.print; a failure on one bundle is
		// reported and the loop moves on to the next.
		if ((params == null) || (0 == params.length)) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			for (int i = 0; i < bundles.length; i++) {
				Bundle bundle = bundles[i];
				String bid = Long.toString(bundle.getBundleId());
				try {
					stream.println(NLS.fmt("Manifest information for bundle with ID {0}", bid));
					Utils.print(bundle.getHeaders(), stream);
				} catch (Throwable e) {
					stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bundle));
					print(e, stream);
				} 
			}
		}
	}

	/**
	 *  Restarts the bundles that are specified.
	 */
	private final void restart(PrintStream stream, String[] params) {
		// "-o" entries are set to null so that only patterns reach BundleUtils.getBundles. Without
		// -o, all matched bundles are stopped first and then started in match order; with -o, each
		// bundle is stopped and started again before the next one.
		boolean order = false;
		boolean pattern = false;
		// search for a parameter that is not "-o" if -o exists
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				if (params[i].equals("-o")) {
					order = true;
					params[i] = null;
				} else {
					pattern = true;
				}
			}
		}
		if (!pattern) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			if (order) {
				for (int i = 0; i < bundles.length; i++) {
					// The system bundle (ID 0) is stopped with a separate mask value and is not
					// started again by this command.
					if (bundles[i].getBundleId() == 0) {
						stop(bundles[i], 23, stream);
					} else {
						stop(bundles[i], 0, stream);
						start(bundles[i], 0, stream);
					}
				}
			} else {
				for (int i = 0; i < bundles.length; i++) {
					if (bundles[i].getBundleId() == 0) {
						stop(bundles[i], 23, stream);
					} else {
						stop(bundles[i], 0, stream);
					}
				}
				// The start pass ends at the system bundle, so bundles that come after it in the
				// matched array are stopped but not started.
				for (int i = 0; i < bundles.length; i++) {
					if (bundles[i].getBundleId() == 0) {
						break;
					}
					start(bundles[i], 0, stream);
				}
			}
		}
	}

	/**
	 *  Installs one or more bundles, optionally from the file system
	 *  and optionally starting them.
	 */
	private void install(String[] params, PrintStream stream) {
		// Arguments are processed left to right, so an option affects only the locations that
		// follow it: "a.jar -s b.jar" starts b.jar but not a.jar. With -sb, installed bundles are
		// collected and started together after the loop; -l selects single start unless a start
		// mode was already set, and adds the activation-policy flag.
		int locationCount = 0;
		int mask = 0;
		//                 0 - not start, 1 - single start, 2 - batch start
		int start = 0;
		// Indexed by argument position; slots of options and of bundles not meant for batch start
		// stay null and are skipped in the batch start.
		Bundle[] bundles = new Bundle[params.length];
		String base = bundleContext.getProperty("mbs.bundles.base");
		// One-element array used as an out parameter: getBundleLocation sets it when a "storage:"
		// location forces a file install.
		boolean[] toBeFromFile = new boolean[1];
		boolean allFromFile = false;
		boolean isMainStorage = true;
		for (int j = 0; j < params.length; j++) {
			bundles[j] = null;
			if (params[j].equals("-s")) {
				start = 1;
			} else if (params[j].equals("-sb")) {
				start = 2;
			} else if (params[j].equalsIgnoreCase("-f")) {
				// -f and -d take effect only when FrameworkAccess is present, since only
				// FrameworkAccess can install from a file without copying.
				allFromFile = fwAccess != null;
			} else if (params[j].equalsIgnoreCase("-l")) {
				if (start == 0) {
					start = 1;
				}
				mask |= Bundle.START_ACTIVATION_POLICY;
			} else if (params[j].equalsIgnoreCase("-d")) {
				allFromFile = fwAccess != null;
				isMainStorage = false;
			} else {
				try {
					locationCount++;
					// Reset for each location to the current -f/-d state, so a previous "storage:"
					// location does not force file installs for later ones.
					toBeFromFile[0] = allFromFile;
					params[j] = getBundleLocation(params[j], base, toBeFromFile);
					// With FrameworkAccess, the per-location flag decides between a file install
					// and a URL install; without it, allFromFile is always false, so the bundle is
					// installed from the URL produced by BundleUtils.toURL.
					Bundle bundle = (fwAccess != null ? toBeFromFile[0] : allFromFile) ?
							fwAccess.installBundleFromFile(params[j], isMainStorage) :
								bundleContext.installBundle(BundleUtils.toURL(params[j]));
							stream.println(NLS.fmt("{0} was installed. Bundle ID is {1}", params[j],
									Long.toString(bundle.getBundleId())));
							if (start == 1) {
								start(bundle, mask, stream);
							} else if (start  == 2) {
								bundles[j] = bundle;
							}
				} catch (Throwable e) {
					stream.println(NLS.fmt("Framework exception: Cannot install {0} bundle!", params[j]));
					// A failed install stops the whole command: the cause is wrapped in a
					// RuntimeException and thrown, so later locations are not installed and the
					// batch start below does not run.
					RuntimeException toThrow = new RuntimeException(e.getMessage());
					toThrow.initCause(e);
					throw toThrow;
				}
			}
		}
		if (start == 2) {
			for (int i = 0; i < bundles.length; i++) {
				if (bundles[i] != null) {
					start(bundles[i], mask, stream);
				}
			}
		}
		// Counts attempted locations, so options given without any location produce the
		// missing-parameter message.
		if (locationCount == 0) {
			stream.println("Missing URL parameter for bundle install!");
		}
	}

	/**
	 * Resolves an install argument to a location. "storage:x.jar" becomes the storage root plus
	 * "x.jar" and forces a file install. Anything containing ':' or starting with '/' or '\' is
	 * kept as given, for example "file:/a.jar", "C:\a.jar" or "/opt/a.jar". Everything else,
	 * including any single-character argument, is prefixed with base, so "a.jar" with the default
	 * base becomes "../../../bundles/a.jar".
	 */
	private String getBundleLocation(String location, String base, boolean[] toBeFromFile) {
		if (location.length() > 1) {
			if (location.startsWith(SPROTOCOL)) {
				// The root is computed once per instance from mbs.storage.root (default "storage")
				// and always gets a trailing '/', so "data" becomes "data/" and "data/" stays
				// unchanged.
				if (storageRoot == null) {
					storageRoot = PropertyUtils.getProperty(bundleContext,
							"mbs.storage.root", "storage");
					char lastChar = storageRoot.charAt(storageRoot.length() - 1);
					if (lastChar != '/' && lastChar != '\\') {
						storageRoot += '/';
					}
				}
				toBeFromFile[0] = true;
				return storageRoot + location.substring(SPROTOCOL.length());
			} else {
				// not storage:
				if (location.indexOf(':') != -1 || location.charAt(0) == '/'
						|| location.charAt(0) == '\\') {
					return location;
				}
			}
		}
		return base + location;
	}

	/**
	 *  Uninstalls one or more bundles.
	 */
	private void uninstall(String[] params, PrintStream stream) {
		// A null result covers both missing arguments and patterns that match nothing, and both
		// are reported with the same message.
		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		if (bundles == null) {
			stream.println("Missing BID or location parameter for bundle uninstall!");
		} else{
			for( int i = 0; i < bundles.length; i++ ){
				Bundle b = bundles[i];
				String bName = '#' + Long.toString(b.getBundleId()) + ' ' + BundleUtils.getSymbolicBundleName(b);
				try {
					// uninstall is called only for bundles not yet UNINSTALLED, and the state is
					// checked again afterwards, so a bundle that was already uninstalled is still
					// reported as uninstalled.
					if (0 == (b.getState() & Bundle.UNINSTALLED)) {
						b.uninstall();
					}
					if ((b.getState() & (Bundle.UNINSTALLED)) != 0) {
						stream.println(NLS.fmt("Bundle with ID {0} was uninstalled.", bName));
					} else {
						stream.println(NLS.fmt("Operation on bundle {0} failed.", bName));
					}
				} catch ( NoClassDefFoundError cnfe ){
				} catch (Throwable e) {
					stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
					print( e, stream );
				}
			}
		}
	}

	/**
	 *  Updates the bundles matching the given patterns.
	 */
	private void update(String[] params, PrintStream stream) {
		// Arguments are handled left to right. "-k" applies only to the next pattern and is
		// cleared after it, and a pattern may be followed by "-l:URL" to update from a new
		// location. "-l:" values with no path separator are prefixed with the bundles base, so "5
		// -l:new.jar" updates bundle 5 from "../../../bundles/new.jar" when the default base is in
		// use.
		String base = PropertyUtils.getProperty(bundleContext, "mbs.bundles.base");
		if (0 == params.length) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
			return;
		}
		boolean keep = false;
		for (int i = 0; i < params.length; i++) {
			if ("-k".equals(params[i])) {
				if (i == params.length - 1) {
					stream.println("The keep option '-k' must be followed by bundle ID or location");
					return;
				}
				keep = true;
			} else {
				String pattern = params[i];
				// Each pattern is matched on its own, using the system bundle's context.
				Bundle[] bundles = BundleUtils.getBundles(pattern, bundleContext.getBundle(0).getBundleContext());
				if (null == bundles || 0 == bundles.length) {
					stream.println("No matching bundles found. Cannot perform the requested operation!");
				} else {
					String url = null;
					if (i + 1 < params.length && params[i + 1].startsWith("-l:")) {
						i++;
						url = params[i].substring(3);
						// add base no matter if bundle with a similar location
						// is found or not, if there is no separator this is relative location
						if (url.indexOf('/') == -1 && url.indexOf('\\') == -1) {
							url = base + url;
						}
					}
					// A new location makes sense for only one bundle, so a pattern with a -l
					// option that matches several bundles is refused and none of them is updated.
					if (null != url && bundles.length != 1) {
						stream.println(NLS.fmt("-l option cannot be used on more than one bundle but the pattern {0} matches {1} bundles", pattern, String.valueOf(bundles.length)));
					} else {
						for (int j = 0; j < bundles.length; j++) {
							updateBundle(bundles[j], url, keep, stream);
						}
					}
				}
				keep = false;
			}
		}
	}

	/**
	 * A plain update (no URL, no keep) uses Bundle.update, except that the system bundle on an
	 * Eclipse-vendor framework is restarted through restartEquinox. Updates with a URL or with
	 * kept data are delegated to FrameworkAccess and refused for the system bundle.
	 */
	private void updateBundle(Bundle b, String url, boolean keep, PrintStream stream) {
		String bName = '#' + Long.toString(b.getBundleId()) + ' ' + BundleUtils.getSymbolicBundleName(b);
		try {
			if (url == null && !keep) {
				if (b.getBundleId() == 0 && "Eclipse".equals(PropertyUtils.getProperty(bundleContext, Constants.FRAMEWORK_VENDOR))){
					restartEquinox(b, stream);
				} else {
					NLS.fmt("","");
					b.update();
				}
				stream.println(NLS.fmt("Bundle {0} updated.", bName));
			} else {
				if ( fwAccess != null ) {
					if ( b.getBundleId() == 0 ) {
						stream.println("Command not applicable for the System Bundle.");
					} else {
						fwAccess.updateBundle(b, url, keep, stream);
					}
				} else {
					stream.println("Unsupported command.");
				}
			}
		} catch( Exception e ) {
			stream.println( NLS.fmt( "Error! Operation on bundle {0} failed:", bName ) );
			print( e, stream );
		}
	}

	private void restartEquinox(final Bundle systemBundle, final PrintStream stream) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Runs on its own thread so the command returns before the framework stops, waits
				// for the system bundle to reach RESOLVED, then exits the JVM with status 23. A failed
				// stop is printed and nothing more is done.
				try {
					systemBundle.stop();
				} catch (BundleException e) {
					print(e, stream);
					return;
				}
				// Polls every 200 ms until the system bundle is RESOLVED; an interrupt ends the
				// wait early, and the exit still follows.
				while (systemBundle.getState() != Bundle.RESOLVED) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						break;
					}
				}
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
				}
				System.exit(23);
			}
		});
		t.start();
	}

	/**
	 *  Starts the bundles that are given as parameters.
	 */
	private final void start(String[] params, PrintStream stream) {
		// Consumed option slots are set to null, so only non-null entries count as patterns. For
		// "-t -l 3" the mask is START_TRANSIENT | START_ACTIVATION_POLICY = 0x3 and the pattern is
		// "3"; "-t -m 2" ends with mask 2, while "-m 2 -t" ends with 3.
		int mask = 0;
		boolean pattern = false;

		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				// "-m" takes the next argument as the whole mask, replacing earlier flags; later
				// flags are OR-ed in. A trailing "-m" with no value is reported as a bad mask.
				if (params[i].equals("-m")) {
					try {
						mask = Integer.decode(params[i + 1]).intValue();
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
						stream.println(NLS.fmt("Incorrect option {0}!", i + 1 < params.length ? params[i + 1] : params[i]));
						return;
					}
					params[i + 1] = null;
					params[i] = null;
					i++;
				} else if (params[i].equals("-t")) {
					mask |= Bundle.START_TRANSIENT;
					params[i] = null;
				} else if (params[i].equals("-l")) {
					mask |= Bundle.START_ACTIVATION_POLICY;
					params[i] = null;
				} else if (params[i].equals("-lt") || params[i].equals("-tl")) {
					mask |= (Bundle.START_TRANSIENT | Bundle.START_ACTIVATION_POLICY);
					params[i] = null;
				} else {
					pattern = true;
				}
			}
		}

		if (!pattern) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			for( int i = 0; i < bundles.length; i++ ){
				start( bundles[i], mask, stream );
			}
		}
	}

	/**
	 *  Starts the bundle which is the parameter of this method.
	 */
	private final boolean start(Bundle bundle, int mask, PrintStream stream) {
		// Starts one bundle and prints the outcome, returning true on success; the state before
		// the call separates "already in the required state" from "was started".
		String bName = '#' + Long.toString(bundle.getBundleId()) + ' ' + BundleUtils.getSymbolicBundleName(bundle);
		try {
			boolean started = ((bundle.getState() & Bundle.ACTIVE) != 0);
			// With lazy handling on, a bundle whose lazy state is 3 is not counted as already
			// started, so starting it prints "was started".
			if ( useLazy && fwAccess != null ) {
				started &= fwAccess.getLazyState(bundle) != 3;
			}
			bundle.start(mask);
			int state = bundle.getState();
			// With the activation policy, a lazily activated bundle stays STARTING until a class
			// is loaded from it, so STARTING counts as success only when that flag is in the mask.
			if (state == Bundle.ACTIVE
					|| (state == Bundle.STARTING && (mask & Bundle.START_ACTIVATION_POLICY) != 0)) {
				stream.println(
						NLS.fmt(
								started ?
										"The bundle {0} was already in the required state. No operation performed." :
											"Bundle with ID {0} was started.", bName
						)
				);
				return true;
			} else {
				// Failure message: a bundle that is not RESOLVED and whose start level is not
				// above the framework's could not be resolved; otherwise the start level may be
				// the cause. A bundle at level 5 on a framework at level 3 gets the start-level
				// message.
				boolean higherStartLevel = getStartLevel() != null
						&& getStartLevel().getBundleStartLevel(bundle)
						> getStartLevel().getStartLevel();
				stream.println(
						NLS.fmt(
								"Bundle {0}{1}", bName, state != Bundle.RESOLVED && !higherStartLevel ?
										" could not be resolved." :
											" could not be started. Its start level may be higher than the one of the framework!"
						)
				);
				return false;
			}
		} catch (Throwable e) {
			stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
			print(e,stream);
			return false;
		}
	}

	/**
	 *  Stops the bundles that are given as parameters.
	 */
	private final void stop(String[] params, PrintStream stream) {
		// Same parsing as the start command: "-m" replaces the mask with its decoded value, "-t"
		// adds STOP_TRANSIENT and "-k" adds the bit that the help text calls IGNORE_STATE, and
		// consumed slots become null.
		int mask = 0;
		boolean pattern = false;

		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				if (params[i].equals("-m")) {
					try {
						mask = Integer.decode(params[i + 1]).intValue(); 
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
						stream.println(NLS.fmt("Incorrect option {0}!", i + 1 < params.length ? params[i + 1] : params[i]));
						return;
					}
					params[i + 1] = null;
					params[i] = null;
					i++;
				} else if (params[i].equals("-t")) {
					mask |= Bundle.STOP_TRANSIENT;
					params[i] = null;
				} else if (params[i].equals("-k")) {
					mask |= 0x40000000;
					params[i] = null;
				} else {
					pattern = true;
				}
			}
		}

		if (!pattern) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			for (int i = 0; i < bundles.length; i++) {
				stop( bundles[i], mask, stream );
			}
		}
	}

	/**
	 * Stops one bundle and prints the outcome, returning true on success.
	 */
	private boolean stop(Bundle b, int mask, PrintStream stream) {
		String bName = '#' + Long.toString(b.getBundleId()) + ' ' + BundleUtils.getSymbolicBundleName(b);
		try {
			// A bundle already in RESOLVED or INSTALLED before the call is reported as already
			// stopped.
			boolean stopped = ((b.getState() & Bundle.RESOLVED) != 0)
			|| ((b.getState() & Bundle.INSTALLED) != 0);
			b.stop(mask);
			// Only a bundle still ACTIVE after stop counts as a failure; any other state,
			// including STOPPING, is reported as a success.
			if ((b.getState() & Bundle.ACTIVE) != 0) {
				stream.println(NLS.fmt("Operation on bundle {0} failed.", bName));
				return false;
			} else {
				stream.println(
						NLS.fmt(
								stopped ? "The bundle {0} was already in the required state. No operation performed." :
									"Bundle with ID {0} was stopped.", bName
						)
				);
				return true;
			}
		} catch (Exception e) {
			stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
			print(e, stream);
			return false;
		}
	}

	/**
	 * Orders bundles by ID ascending by default, or by display name when byName is set (lowercased
	 * first when caseInsensitive); reverse negates the result. display selects the name form
	 * through getDisplayName.
	 */
	static class BundleSorter implements Comparator {
		boolean byName = false;
		boolean reverse = false;
		boolean caseInsensitive = false;
		int     display = 0;

		public int compare(Object o1, Object o2) {
			Bundle b1 = (Bundle)o1, b2 = (Bundle)o2;
			int ret;
			if (byName) {
				String s1 = getDisplayName(b1, display),
				s2 = getDisplayName(b2, display);
				if (caseInsensitive) {
					s1 = s1.toLowerCase();
					s2 = s2.toLowerCase();
				}
				ret = s1.compareTo(s2);
			} else {
				long i1 = b1.getBundleId(), i2 = b2.getBundleId();
				// IDs are compared explicitly rather than subtracted, because a long difference
				// cast to int could overflow and flip the sign.
				ret = ((i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1));
			}
			if (reverse) {
				ret *= -1;
			}
			return ret;
		}
	}

	/**
	 * Mode 1 shows the location and mode 2 the bundle name; list and BundleSorter share these
	 * modes.
	 */
	static String getDisplayName(Bundle bundle, int display) {
		switch (display) {
		// Unknown display values fall back to the symbolic name with version.
		default:
		case 0:
			return BundleUtils.getSymbolicBundleName(bundle);
		case 1:
			return bundle.getLocation();
		case 2:
			return BundleUtils.getBundleName(bundle);
		}
	}

	/**
	 *  Lists all bundles.
	 */
	public void list(PrintStream stream, String[] ops) {
		// Options set sorting and display; of -n and -l the last one wins, and it is applied to
		// both the sorter and the printed column so that the sort matches what is shown. Every
		// other argument is a pattern.
		BundleSorter sorter = new BundleSorter();
		ArrayList patterns = new ArrayList();
		int display = 0;

		for (int i = 0; i < ops.length; i++) {
			String op = ops[i];
			if (null != op) {
				if (op.equals("-s")) {
					sorter.byName = true;
				} else if (op.equals("-r")) {
					sorter.reverse = true;
				} else if (op.equals("-i")) {
					sorter.caseInsensitive = true;
				} else if (op.equals("-n")) {
					sorter.display = 2;
					display = 2;
				} else if (op.equals("-l")) {
					sorter.display = 1;
					display = 1;
				} else {
					patterns.add(op);
				}
			}
		}   

		// Without patterns every installed bundle is listed; otherwise only those matched by
		// BundleUtils.
		Bundle[] bundles = patterns.isEmpty() ?
				bundleContext.getBundles() :
					BundleUtils.getBundles((String[])patterns.toArray(new String[patterns.size()]), bundleContext);

				if (bundles == null || bundles.length == 0) {
					stream.println("No matching bundles found. Cannot perform the requested operation!");
					return;
				}

				Arrays.sort(bundles, sorter);

				// The ID column is 6 wide and the State column 16 wide; the header and the rows
				// use the same widths so that they line up.
				print(stream, 6, "ID ");
				print(stream, 16, "State");

				switch (display) {
				default:
				case 0:
					stream.println("Bundle Symbolic Name and Version");
					break;
				case 1:
					stream.println("Bundle Location");
					break;
				case 2:
					stream.println("Bundle Name");
					break;
				}

				PCommandsUtils.printChars(stream, '-', 50, true);
				for (int j = 0; j < bundles.length; j++) {
					Bundle bundle = bundles[j];
					if (bundle != null) {
						print(stream, 6, Long.toString(bundle.getBundleId()));
						print(stream, 16, getBundleState(bundle));
						stream.println(getDisplayName(bundle, display));
					}
				}
	}

	/**
	 * Both ACTIVE variants are 15 characters long, so the list column stays aligned whether or not
	 * the lazy marker is shown; the system bundle is never checked for the lazy state.
	 */
	private static final String getBundleState(Bundle b) {
		String state;
		switch (b.getState()) {
		case Bundle.UNINSTALLED:
			state = "UNINSTALLED";
			break;
		case Bundle.INSTALLED:
			state = "INSTALLED";
			break;
		case Bundle.RESOLVED:
			state = "RESOLVED";
			break;
		case Bundle.STARTING:
			state = "STARTING";
			break;
		case Bundle.STOPPING:
			state = "STOPPING";
			break;
		case Bundle.ACTIVE:
			state = b.getBundleId() != 0 && useLazy
			&& fwAccess != null ? fwAccess.getLazyState(b) == 3 ?
					"ACTIVE   [lazy]" : "ACTIVE         " : "ACTIVE         ";
			break;
		default:
			state = "UNKNOWN";
		break;
		}
		return state;
	}

	/**
	 * Options are turned into flags and their slots nulled. -a counts as a selector by itself, so
	 * "services -a" needs no pattern; -p, -b and -u alone are not enough.
	 */
	private final void services(String[] params, PrintStream stream) {
		boolean all = false;
		boolean props = false;
		boolean dobundles = false;
		boolean uses = false;
		boolean pattern = false;
		boolean id = false;
		boolean clazz = false;
		for(int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				if (params[i].equals("-a")) {
					all = true;
					pattern = true;
					params[i] = null;
				} else if (params[i].equals("-p")) {
					props = true;
					params[i] = null;
				} else if (params[i].equals("-b")) {
					dobundles = true;
					params[i] = null;
				} else if (params[i].equals("-u")) {
					uses = true;
					params[i] = null;
				} else if (params[i].equals("-id")) {
					id = true;
					params[i] = null;
				} else if (params[i].equals("-class")) {
					clazz = true;
					params[i] = null;
				} else {
					pattern = true;
				}
			}
		}
		if (!pattern) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
			return;
		}

		printServicesInfo( params, clazz, all, props, dobundles, uses, id, stream );
	}

	/**
	 * Two modes: without -class or -id the remaining arguments select bundles (or -a selects all)
	 * and their services are printed; otherwise the arguments are read as class names and service
	 * IDs.
	 */
	private final void printServicesInfo( String[] params, boolean clazz, boolean all,
			boolean props, boolean dobundles, boolean uses, boolean id, PrintStream stream ){
		if (!clazz && !id) {
			Bundle[] bundles = all ? bundleContext.getBundles() :
				BundleUtils.getBundles( params, bundleContext );
			if ( bundles == null ){
				stream.println( "No matching bundles found. Cannot perform the requested operation!" );
			} else {
				for( int i = 0; i < bundles.length; i++ ){
					printServicesInfo( bundles[i], props, dobundles, uses, stream );
				}
			}
		} else {
			// select the services by class name and/or by service ID
			Object[] arr = getServiceNamesAndIds(params);
			// Index 0 holds the class names and index 1 the numeric IDs, as built by
			// getServiceNamesAndIds.
			String[] serviceNames = (String[]) arr[0];
			Long[] serviceIds = (Long[]) arr[1];
			if (clazz) {
				if (serviceNames == null || serviceNames.length == 0) {
					stream.println("No matching services found. Cannot perform the requested operation!");
				} else {
					for (int i = 0; i < serviceNames.length; i++) {
						serviceInfo(serviceNames[i], stream, null, props, dobundles, uses);
					}
				}
			}
			if (id) {
				if (serviceIds == null) {
					stream.println("No matching services found. Cannot perform the requested operation!");
				} else {
					for (int i = 0; i < serviceIds.length; i++) {
						// Each ID is mapped to the first class name of its service, and
						// serviceInfo then filters that class's references by the ID. For "-id
						// 42", the object classes of service 42 are found and only the reference
						// whose service.id is 42 is printed.
						serviceNames = getServiceNameById(serviceIds[i], stream);
						if (serviceNames == null || serviceNames.length == 0) {
							stream.println(NLS.fmt("There is no registered service with ID {0}", serviceIds[i]));
						} else {
							serviceInfo(serviceNames[0], stream, serviceIds[i], props, dobundles, uses);						
						}
					}
				}
			}
		}
	}

	// Prints the services registered or used by the given bundle
	public static final void printServicesInfo( Bundle bundle, boolean props,
			boolean usingBundles, boolean uses, PrintStream stream ){

		// With -u the bundle's services in use are printed, otherwise its registered services; the
		// -u form adds a 13-wide Bundle ID column, so the separator between entries is 31 (13 +
		// 18) instead of 18 characters wide.
		ServiceReference[] servRef = uses ? bundle.getServicesInUse() :
						bundle.getRegisteredServices();
		if ( servRef == null || servRef.length == 0 ) {
			stream.println (NLS.fmt(
					uses ? "There are no services used by bundle with ID {0}" :
							"There are no registered services by bundle with ID {0}",
					Long.toString(bundle.getBundleId() ) ) );
			return;
		}
		stream.println(
				NLS.fmt(
						uses ? "Services used by bundle with ID {0}":
								"Services registered by bundle with ID {0}",
								Long.toString(bundle.getBundleId() )
				)
		);
		if ( uses ) {
			stream.print("Bundle ID");
			PCommandsUtils.printChars(stream, ' ', 4, false);
		}
		stream.print("Service Property");
		PCommandsUtils.printChars(stream, ' ', 4, false);
		stream.println("Property Value");
		PCommandsUtils.printChars(stream, '-', 60, true);
		for (int k = 0; k < servRef.length; k++) {
			printServiceInfo( servRef[k], props, usingBundles, uses, stream );
			if (k != servRef.length - 1) {
				PCommandsUtils.printChars(stream, '-', uses ? 31 : 18, true);
			}
		}
	}

	/**
	 * Prints one service as property and value rows: the value column starts at 18, shifted by a
	 * 13-wide owning-bundle column when uses is set. The fixed padding calls use the label
	 * lengths, 10 for "Service ID" and 12 or 14 for "Object Class" or "Object Classes".
	 */
	public static final void printServiceInfo( ServiceReference servRef,
			boolean props, boolean usingBundles, boolean uses, PrintStream stream ){
		if ( uses ){
			// ServiceReference.getBundle returns null once the service has been unregistered, and
			// that case is shown as "UNINSTALLED".
			Bundle b = servRef.getBundle();
			String id = b == null ? "UNINSTALLED" : Long.toString(b.getBundleId());
			stream.print(id);
			PCommandsUtils.printSpaces(stream, 13, id.length());
		}

		Long id = (Long) servRef.getProperty(Constants.SERVICE_ID);
		if (id == null) {
			stream.println("Service ID is not available");
		} else {
			stream.print("Service ID");
			PCommandsUtils.printSpaces(stream, 18, 10);
			stream.println(id.toString());
		}

		if ( uses ){
			PCommandsUtils.printSpaces(stream, 13, 0);
		}
		String[] objectClasses = (String[]) servRef.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
		stream.print("Object Class");
		if (objectClasses.length == 1) {
			PCommandsUtils.printSpaces(stream, 18, 12);
		} else {
			stream.print("es");
			PCommandsUtils.printSpaces(stream, 18, 14);
		}
		stream.println(objectClasses[0]);
		for (int i = 1; i < objectClasses.length; i++) {
			PCommandsUtils.printSpaces(stream, uses ? 31 : 18, 0);
			stream.println(objectClasses[i]);
		}

		if ( fwAccess != null ) {
			if ( uses ){
				PCommandsUtils.printSpaces(stream, 13, 0);
			}
			stream.println(
					useLazy && fwAccess.isLazyServiceReferenced(servRef) ?
							"Fake service object" : "Real service object"
			);
		}

		if (props) {
			String[] keys = servRef.getPropertyKeys();
			// As in serviceDescripton, service.id and objectClass are already printed, so only the
			// remaining keys are listed, and only when there are more than two keys.
			if (keys != null && keys.length > 2) {
				for (int i = 0; i < keys.length; i++) {
					if (!keys[i].equals(Constants.SERVICE_ID) && !keys[i].equals(org.osgi.framework.Constants.OBJECTCLASS)) {
						if ( uses ){
							PCommandsUtils.printSpaces(stream, 13, 0);
						}
						Object obj = servRef.getProperty(keys[i]);
						if ( obj instanceof Object[] ) {
							Object[] arr = (Object[]) obj;
							if ( arr.length > 0 ) {
								stream.print(keys[i]);
								PCommandsUtils.printSpaces(stream, 18, keys[i].length());
								stream.println(arr[0].toString());
								for ( int l = 1; l < arr.length; l++ ) {
									PCommandsUtils.printSpaces(stream, 18, 0);
									stream.println(arr[l].toString());
								}
							}
						} else {
							stream.print(keys[i]);
							PCommandsUtils.printSpaces(stream, 18, keys[i].length());
							stream.println(obj.toString());
						}
					}
				}
			}
		}

		if (usingBundles) {
			// Any failure while reading the using bundles is reported as an unsupported -b option
			// instead of ending the command.
			try {
				Bundle[] using = servRef.getUsingBundles();
				if (using == null || using.length == 0) {
					if ( uses ){
						PCommandsUtils.printSpaces(stream, 13, 0);
					}
					stream.println("No bundles are using this service");
				} else {
					if ( uses ){
						PCommandsUtils.printSpaces(stream, 13, 0);
					}
					stream.print("Using bundles IDs");
					stream.print(' ');
					// IDs are joined with ", " and the last one ends the line without a comma.
					for (int i = 0; i < using.length - 1; i++) {
						stream.print(using[i].getBundleId());
						stream.print(", ");
					}
					stream.println(using[using.length - 1].getBundleId());
				}
			} catch (Throwable th) {
				stream.println("Unsupported option: -b!");
			}
		}
	}

	/**
	 * Prints every registered reference for the class name, or only the one whose service.id
	 * equals serviceId when that is non-null. The number in each header is the reference's
	 * position in the returned array, not its service ID.
	 */
	private final void serviceInfo( String serviceName, PrintStream stream,
			Long serviceId, boolean props, boolean usingBundles, boolean uses ){
		ServiceReference [] refs = null;
		try{
			refs = bundleContext.getAllServiceReferences( serviceName, null );
		}catch( InvalidSyntaxException ise ){
			// the service name is a valid, so this should not happen
		}
		// A null result from getAllServiceReferences means no service is registered under that
		// class name.
		if( refs == null ){
			stream.println( NLS.fmt( "Service {0} not registered", serviceName ) );

			return;
		}

		int size = refs.length;
		for (int x = 0; x < size; x++) {
			ServiceReference ref = refs[x];
			Bundle bundle = ref.getBundle();
			Long id = (Long) ref.getProperty(Constants.SERVICE_ID);
			// the service.id of a service can be overwriten to be null
			if (id != null && (serviceId == null || serviceId.equals(id))) {
				stream.println(NLS.fmt("Service #{0}, registered by bundle #{1} ({2})",
						Integer.toString(x), Long.toString(bundle.getBundleId()),
						BundleUtils.getBundleName(bundle)));
				stream.print("Service Property");
				PCommandsUtils.printChars(stream, ' ', 4, false);
				stream.println("Property Value");
				PCommandsUtils.printChars(stream, '-', 60, true);
				printServiceInfo( ref, props, usingBundles, uses, stream );
				if( x < size - 1 ) {
					stream.println();
				}
			}
		}
	}

	/**
	 * Each non-null argument that parses as a long becomes a service ID and every other one a
	 * class name; ["42", "org.Foo"] gives names [org.Foo] and IDs [42].
	 */
	private static final Object[] getServiceNamesAndIds( String[] params ) {
		ArrayList servNames = new ArrayList();
		ArrayList servIds = new ArrayList();
		for( int i = 0; i < params.length; i++ ){
			if( params[i] != null ){
				try{
					Long id = new Long( Long.parseLong( params[i] ) );
					servIds.add( id );
				}catch( NumberFormatException nfe ){
					servNames.add( params[i] );
				}
			}
		}

		return new Object[]{
				(String[])servNames.toArray( new String[servNames.size()] ),
				(Long[])servIds.toArray( new Long[servIds.size()] )
		};
	}

	/**
	 * Searches the registered services of every bundle in order and returns the object classes of
	 * the first one with the given service.id, or null when none has it.
	 */
	private final String[] getServiceNameById(Long id, PrintStream stream) {
		Bundle[] bundles = bundleContext.getBundles();
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
			return null;
		}
		for (int i = 0; i < bundles.length; i++) {
			ServiceReference[] servRefs = bundles[i].getRegisteredServices();
			if (servRefs != null) {
				for (int j = 0; j < servRefs.length; j++) {
					if (((Long)(servRefs[j].getProperty(Constants.SERVICE_ID))).equals(id)) {
						return (String[]) servRefs[j].getProperty(org.osgi.framework.Constants.OBJECTCLASS);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes the stack trace only while the pluggable debug flag is on; for a BundleException with
	 * a nested cause, only the nested trace is printed. Errors raised while printing go to
	 * standard error.
	 */
	private static final void print(Throwable exc, PrintStream writer) {
		if(debug) {
			try {
				if (exc instanceof BundleException) {
					if (((BundleException)exc).getNestedException() != null) {
						((BundleException)exc).getNestedException().printStackTrace(writer);
					} else {
						exc.printStackTrace(writer);
					}
				} else {
					exc.printStackTrace(writer);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Numeric input is looked up as a bundle ID. Any other input is compared with bundle locations
	 * ignoring case, with the bundles base prepended when it has no path separator; with the
	 * default base, "a.jar" matches the location "../../../bundles/a.jar". Returns null when
	 * nothing matches.
	 */
	public Bundle getBundle(String param) {
		try {
			return bundleContext.getBundle(Long.parseLong(param));
		} catch (NumberFormatException nfe) {
			String base = PropertyUtils.getProperty(bundleContext, "mbs.bundles.base", "../../../bundles/");
			boolean useBase = param.indexOf('/') == -1
			&& param.indexOf('\\') == -1;
			Bundle[] bundles = bundleContext.getBundles();
			for (int i = 0; i < bundles.length; i++){
				if (bundles[i].getLocation().equalsIgnoreCase(useBase ? base + param : param)) {
					return bundles[i];
				}
			}
			return null;
		}
	}

	/**
	 * With no arguments, only reports that the local flag is on. Otherwise "0" clears the flag and
	 * "18" toggles it and returns at once, so the order matters: "0 18" leaves the flag on, while
	 * "18 0" toggles it and never reaches the 0. Returns true only when something was printed.
	 */
	private boolean checkForPluggableDebug(String[] args, PrintStream stream) {
		if (args == null || args.length == 0) {
			if(debug) {
				stream.println("Debug for Framework Pluggable");
				return true;
			}
		} else {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("18")) {
					debug = ! debug;
					if(debug) {
						stream.println("Debug for Framework Pluggable is on.");
					} else {
						stream.println("Debug for Framework Pluggable is off.");
					}
					return true;
				} else if (args[i].equals("0")) {
					debug = false;
				}
			}
		}
		return false;
	}

	private final void resolve(String[] params, PrintStream stream) {
		if (getPackageAdmin() == null) {
			stream.println("Unsupported command.");
			return;
		}

		if (params == null || params.length == 0) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		if ( bundles == null ){
			stream.println( "No matching bundles found. Cannot perform the requested operation!" );
		} else {
			int toDecrease = 0;
			LinkedList alreadyResolved = null;
			// In simple mode, resolved bundles are nulled out of the array; only the others go to
			// resolveBundles.
			if (simple) {
				// The bundles already resolved are printed and counted; toDecrease is used to size
				// the result lists and to detect that nothing is left to resolve.
				alreadyResolved = filterUnresolvedBundles(bundles);
				if (alreadyResolved != null) {
					toDecrease = alreadyResolved.size();
					stream.println(NLS.fmt(
							"The following bundles are already resolved before calling resolveBundles(): {0}",
							alreadyResolved));
				}
			}
			// If every matched bundle was already resolved, nothing remains to pass to
			// resolveBundles, and the command ends after the list above.
			if (toDecrease == bundles.length) {
				return;
			}
			// The null slots left by filterUnresolvedBundles are dropped before the array is
			// handed to PackageAdmin.
			boolean res = getPackageAdmin().resolveBundles(
					Arrays.stream(bundles).filter(b -> b != null).toArray(Bundle[]::new));
			if (res) {
				ArrayList processed = new ArrayList(bundles.length - toDecrease);
				for (int i = 0; i < bundles.length; i++) {
					if (bundles[i] != null) {
						processed.add(BundleUtils.toString(bundles[i]));
					}
				}
				stream.println(NLS.fmt( "All bundles resolved successfully: {0}", processed));
			} else {
				// On failure, only bundles still INSTALLED are listed, so bundles that did resolve
				// in this call are left out.
				ArrayList failed = new ArrayList(bundles.length - toDecrease);
				for (int i = 0; i < bundles.length; i++) {
					if (bundles[i] != null && bundles[i].getState() == Bundle.INSTALLED) {
						failed.add(BundleUtils.toString(bundles[i]));
					}
				}
				stream.println(NLS.fmt("Failed to resolve bundles {0}", failed));
			}
		}
	}

	/**
	 * Read once when the class is initialized, from the system property mbs.bundles.getStateSimple
	 * (default "true"); later changes to the property have no effect.
	 */
	private static boolean simple = getSimpleProp();

	// returns the already resolved bundles and removes them from the array
	private static LinkedList filterUnresolvedBundles(Bundle[] bundles) {
		LinkedList result = null;
		for (int t = 0; t < bundles.length; t++) {
			// OSGi bundle states are single bits (INSTALLED 2, RESOLVED 4, STARTING 8, STOPPING
			// 16, ACTIVE 32), so ">= RESOLVED" selects resolved, starting, stopping and active
			// bundles and leaves installed and uninstalled ones in the array.
			if (bundles[t] != null && bundles[t].getState() >= Bundle.RESOLVED) {
				if (result == null) {
					result = new LinkedList();
				}
				result.add(BundleUtils.toString(bundles[t]));
				bundles[t] = null;
			}
		}
		return result;
	}

	private static boolean getSimpleProp() {
		String val = System.getProperties().getProperty("mbs.bundles.getStateSimple", "true");
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * Takes exactly one argument, which may still match several bundles. The matches are sorted by
	 * ID; for each symbolic name, PackageAdmin returns one RequiredBundle per bundle with that
	 * name, and each is printed with the bundles that require it. Names that nobody requires print
	 * nothing under the heading.
	 */
	private void required(String[] params, PrintStream stream) {
		if (getPackageAdmin() == null) {
			stream.println("Unsupported command.");
			return;
		}

		if (params == null || params.length != 1) {
			stream.println("Parameter missing or too many parameters entered.");
			return;
		}

		BundleSorter sorter = new BundleSorter();

		Bundle[] toCheck = BundleUtils.getBundles( params, bundleContext );

		if (toCheck == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			stream.println("Required bundles:");
			Arrays.sort(toCheck, sorter);
			for (int t = 0; t < toCheck.length; t++) {
				RequiredBundle[] bundles =
					getPackageAdmin().getRequiredBundles(toCheck[t].getSymbolicName());
				if (bundles == null || bundles.length == 0) {
					continue;
				}
				for (int i = 0; i < bundles.length; i++) {
					stream.println("  Bundle " + BundleUtils.toString(bundles[i].getBundle()) + " " + bundles[i].getVersion());
					Bundle[] reqs = bundles[i].getRequiringBundles();
					stream.print("    Required By: ");
					if (reqs == null || reqs.length == 0) {
						stream.print("None.");
					} else {
						for (int j = 0; j < reqs.length - 1; j++) {
							// Each requiring bundle starts on a new line, and every entry except
							// the last is followed by a comma.
							stream.print(NLS.fmt( "\n     Bundle {0} {1}, ", BundleUtils.toString(reqs[j]), reqs[j].getVersion()));
						}
						stream.print(NLS.fmt( "\n     Bundle {0} {1}", BundleUtils.toString(reqs[reqs.length - 1]), reqs[reqs.length - 1].getVersion()));
					}
					stream.println();
				}
			}
		}
	}

	/**
	 * Takes exactly one bundle ID or location. For a fragment, only the first host is shown; for
	 * any other bundle, all attached fragments are listed. When a bundle has no symbolic name, its
	 * Bundle-Name header is shown instead.
	 */
	private void extinfo(String[] params, PrintStream stream) {
		if (getPackageAdmin() == null) {
			stream.println("Unsupported command.");
			return;
		}

		if ((params == null) || (params.length != 1)) {
			stream.println("Missing BID parameter, or too many parameters entered!");
			return;
		}
		Bundle bundle = getBundle(params[0]);
		if (bundle == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}

		if (getPackageAdmin().getBundleType(bundle) == PackageAdmin.BUNDLE_TYPE_FRAGMENT) {
			Bundle[] bundles = getPackageAdmin().getHosts(bundle);
			stream.print("Host bundle: ");
			if (bundles == null || bundles.length == 0){
				stream.println(" none (or bundle is not resolved)");
			} else{
				String name = bundles[0].getSymbolicName();
				if (name == null) {
					name = (String) bundles[0].getHeaders().get("Bundle-Name");
				}
				stream.println(NLS.fmt("  Bundle #{0} ({1})", Long.toString(bundles[0].getBundleId())
						, name));
			}
		} else{
			Bundle[] bundles = getPackageAdmin().getFragments(bundle);
			stream.println("Fragment bundles:");
			if (bundles == null || bundles.length == 0) {
				stream.println("  the bundle does not have any attached fragment bundles or the bundle is not resolved");
			} else {
				for (int i = 0; i < bundles.length; i++) {
					String name = bundles[i].getSymbolicName();
					if (name == null) {
						name = (String) bundles[i].getHeaders().get("Bundle-Name");
					}
					stream.println(NLS.fmt("  Bundle #{0} ({1})", Long.toString(bundles[i].getBundleId())
							, name));
				}
			}
		}
	}

	/**
	 *  Enables or disables resolving of the bundles matching the given patterns.
	 *  
	 *  @param params the bundle IDs or patterns.
	 *  @param stream A PrintStream to write any information to.
	 *  @param resolvable - <code>true</code> to allow resolving, <code>false</code> to forbid it.
	 */
	private final void setResolvable( String[] params, PrintStream stream, boolean resolvable ) {
		// Resolvability is changed through FrameworkAccess, so the command is unsupported without
		// it; each bundle is handled in its own try, and a failure on one does not stop the rest.
		if (null == fwAccess) {
			stream.println("Unsupported command.");
			return;
		}

		if ( params == null || params.length == 0 ){
			stream.println( "No bundle ID, ID range, LDAP Filter, Bundle Location," +
					" Service ID or Pattern specified!" );
			return;
		}

		Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );
		if (bundles == null) {
			stream.println( "No matching bundles found. Cannot perform the requested operation!" );
		} else {
			for( int i = 0; i < bundles.length; i++){
				Bundle bundle = bundles[i];
				try {
					fwAccess.setResolvable(resolvable, bundle);
					if (resolvable) {
						stream.println(NLS.fmt("Enabled bundle resolution for bundle: {0} .", BundleUtils.getSymbolicBundleName(bundle)));
					} else {
						stream.println(NLS.fmt("Disabled bundle resolution for bundle: {0} .", BundleUtils.getSymbolicBundleName(bundle)));
					}
				} catch (Throwable e) {
					stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bundle));
					print(e, stream);
				}
			}
		}
	}

	/**
	 * Shared label printer for the column layouts: the message is printed, then padded using the
	 * target width and the message length; "Bundle ID" (9 characters) with align 23 leaves the
	 * value starting at column 23.
	 */
	public static void print(PrintStream out, int align, String message) {
		out.print(message);
		PCommandsUtils.printSpaces(out, align, message.length());
	}
}

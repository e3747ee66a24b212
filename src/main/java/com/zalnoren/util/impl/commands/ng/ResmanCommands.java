/*
 * Provides the "resman" shell commands, which inspect and edit resource policy through the
 * ResourceManager service. init looks the service up and stores it in service, and every command
 * uses that field without a null check, so they rely on init having returned true. details builds
 * a set of context names from the -b bundles and the name argument, then prints the policy, usage
 * and thread data for each one. update and rm build policy keys under the prefix from getPrefix,
 * then merge or remove them through the service. After a change they print NOTE, because the new
 * policy only takes effect later.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.mbs.framework.resman.ResourceConstants;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.impl.parser.Utils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ResmanCommands extends BuiltinCommands implements ResourceConstants
{
	/**
	 * Printed after update merges a policy, and after rm when the service reports a change.
	 */
	private  static final  String  NOTE = "Please note, that policy changes cannot be applied immediate." +
		"You either need to restart the framework or update ALL of the affected bundles";

	/**
	 * The only values update accepts for -a. contains() matches exactly and is case-sensitive, so
	 * "Stop" is rejected.
	 */
	private  static final  List<String>  ALLOWED_ACTIONS = Arrays.asList (
		"stop", "disable", "uninstall", "blacklist" );
	
	/**
	 * Set by init. It stays null when no ResourceManager service is registered.
	 */
	private  ResourceManager  service;
	
	public ResmanCommands (BundleContext bc) {
		super (bc, "resman", "Holds the Resource Manager Service commands.");
	}

	public boolean init () {
		service = getService(ResourceManager.class);
		return (null != service);
	}
	
	@Command (description =	"List the available resource contexts.")
	public void ls () {
		// The service may return null, which the loop condition treats as an empty list.
		String[] cts = service.listContextNames();
		for (int i=0; (null != cts) && (i<cts.length); i++)
			println(cts[i]);
	}
	
	
	@Command (
			description =	"Prints details about resource context(s).",
			aliases =		"d"
		)
	public void details (
				PrintStream out,
				
				@Option (name="p", def="false",
				description="List the resource policy (e.g. settings).")
			boolean  doPolicy,

			@Option (name="c", def="false",
				description="List the resource context details (e.g real usage).")
			boolean  doContext,
			
			@Option (name="t", def="false",
				description="List the threads, associated with the context.")
			boolean  doThreads,
			
			@Option (name="v", def="false",
				description="Verbose list (all of the above).")
			boolean  verbose,
			
			@Option (name="b", def="n/a",
				description="The bundles for which resources to print.")
			Bundle[] bundles,
			
			@Argument (description=
				"The (part of) the resource context name to list.", required=false)
			String  name
		) {
		// A set, so a context reached both through -b and through the name is printed once; the
		// print order is not defined.
		Set<String>  contextNames = new HashSet<String>();
		if (null != bundles)
			for (Bundle b: bundles) {
				// Bundles of the same group map to the same context name and add one entry.
				String context = service.getBundleContextName (b.getLocation());
				contextNames.add (context);
			}
		
		if (null != name) {
			// search for the names, containing the specified context name
			String[] names = service.listContextNames();
			if (null != names)
				for (String current: names)
					if (current.indexOf(name) >= 0)
						contextNames.add (current);
		}
		
		if (verbose)
			doThreads = doPolicy = doContext = true;
		// With no section flag given, only the usage section is printed.
		if (!doContext && !doPolicy && !doThreads)
			doContext = true;
		
		// Only when neither -b nor name was given; a name or -b that matched nothing lists nothing.
		if (null == bundles && null == name) {
			println ("Please specify either -b option or name argument.");
			return;
		}
		
		for (String context: contextNames) {
			println("Resource Context '%s'", context);
			if (doPolicy) {
				println("--- Resource Policy ---");
				Dictionary data = service.getResourceRequirements(context);
				Utils.print(data, out);
			}
			if (doContext) {
				println("--- Resource Usage ----");
				Dictionary data = service.getResourceAllocations(context);
				Utils.print(data, out);
			}
			if (doThreads) {
				println("--- Thread Info ---");
				List<Thread> threads = service.getThreads(context);
				// The header column widths match the row format below, so the columns line up.
				println("%-10s %-5s %s", "Priority", "CPU", "Name");
				if (null != threads)
					for (Thread t: threads)
						println("%-10d %-5.4s, %s", (long) t.getPriority(),
							service.getCpuUsage(t), t.getName());
			}
			dashLine();
		}	
	}

	@Command (
			description =	"Sets a new key in the policy.",
			aliases =		"up"
		)
	public void update (
				@Argument (description=
					"The bundle, which policy to set, if it belongs " +
					"to group, the changes are applied to the group.")
			final Bundle  bundle,

			@Option (name="t", description =
					"Maximum allowed threads.",
					def="0x7fffffff")
			final int maxThreads,

			@Option (name="s", description =
					"Maximum allowed sockets.",
					def="0x7fffffff")
			final int maxSockets,

			@Option (name="d", description =
					"Maximum allowed disk space (in bytes).",
					def="0x7fffffff")
			final int maxDisk,
			
			@Option (name="f", description =
					"Maximum allowed open files.",
					def="0x7fffffff")
			final int maxOpenFiles,
			
			@Option (name="w", description =
					"Maximum allowed writes per second.",
					def="0x7fffffff")
			final int maxWrites,

			@Option (name="o", description =
					"Old mem size (used only in j9).",
					def="0x7fffffff")
			final int oldMemSize,
			
			@Option (name="n", description =
					"New mem size (used only in j9).",
					def="0x7fffffff")
			final int newMemSize,			
			
			@Option (name="c", description =
					"Maximum allowed CPU usage.",
					def="0x7fffffff")
			final int maxCPU,
			
			@Option (name="v", description =
					"Maximum violations, before preventive action is applied.",
					def="0x7fffffff")
			final int maxViolations,

			@Option (name="a", description =
					"The preventive action to apply: stop|disable|uninstall|blacklist.",
					def="")
			final String action
		) {
		// The prefix decides whether the keys apply to the bundle alone or to its whole group (see
		// getPrefix).
		String prefix = getPrefix(bundle);
		ExternalizableDictionary  policy = new ExternalizableDictionary();
		
		// The default "" means no -a was given, so no action key is written.
		if ((null != action) && (action.length() > 0)) {
			// An invalid action returns before anything is sent to the service, so no part of the
			// policy is merged.
			if (!ALLOWED_ACTIONS.contains(action)) {
				println ("Specified invalid action '%s'. Use one of those: %s", action, ALLOWED_ACTIONS);
				return;
			}
			policy.put(prefix + ".action", action);
		}

		// Integer.MAX_VALUE, the 0x7fffffff default, means the option was not given, so a limit of
		// exactly 2147483647 cannot be set. For example, -t 5 writes prefix + ".maxThreads" = "5",
		// stored as a string.
		if (maxThreads != Integer.MAX_VALUE)
			policy.put (prefix + ".maxThreads",		String.valueOf(maxThreads));
		if (maxSockets != Integer.MAX_VALUE)
			policy.put (prefix + ".maxSockets",		String.valueOf(maxSockets));
		if (maxDisk != Integer.MAX_VALUE)
			policy.put (prefix + ".maxDisk",		String.valueOf(maxDisk));
		if (maxOpenFiles != Integer.MAX_VALUE)
			policy.put (prefix + ".maxOpenFiles",	String.valueOf(maxOpenFiles));
		if (maxWrites != Integer.MAX_VALUE)
			policy.put (prefix + ".maxWrites",		String.valueOf(maxWrites));
		if (oldMemSize != Integer.MAX_VALUE)
			policy.put (prefix + ".oldMemSize",		String.valueOf(oldMemSize));
		if (newMemSize != Integer.MAX_VALUE)
			policy.put (prefix + ".newMemSize",		String.valueOf(newMemSize));
		if (maxCPU != Integer.MAX_VALUE)
			policy.put (prefix + ".maxCPU",			String.valueOf(maxCPU));
		if (maxViolations != Integer.MAX_VALUE)
			policy.put (prefix + ".maxViolations",	String.valueOf(maxViolations));
		
		// With no options given, the dictionary is empty and is still passed to addPolicy.
		service.addPolicy(policy);
		println("The following policy was merged: ");
		// Echoes each merged key right-aligned in 60 columns, followed by its value.
		for (Enumeration e = policy.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object val = policy.get(key);
			println("%60s %s", key, val);
		}
		dashLine();
		println(NOTE);
	}


	@Command (description =	"Removes a key from the policy.")
	public void rm (
			@Argument (
				description =
					"The bundle, which policy to modify."
				)
			final Bundle  bundle,
			
			@Option (name="t", description =
					"Remove the Maximum allowed threads.",
					def="false")
			boolean maxThreads,
	
			@Option (name="s", description =
					"Remove the Maximum allowed sockets.",
					def="false")
			boolean maxSockets,
	
			@Option (name="d", description =
					"Remove the Maximum allowed disk space (in bytes).",
					def="false")
			boolean maxDisk,
			
			@Option (name="f", description =
					"Remove the Maximum allowed open files.",
					def="false")
			boolean maxOpenFiles,
			
			@Option (name="w", description =
					"Remove the Maximum allowed writes per second.",
					def="false")
			boolean maxWrites,
	
			@Option (name="o", description =
					"Remove the Old mem size (used only in j9).",
					def="false")
			boolean oldMemSize,
			
			@Option (name="n", description =
					"Remove the New mem size (used only in j9).",
					def="false")
			boolean newMemSize,			
			
			@Option (name="c", description =
					"Remove the Maximum allowed CPU usage.",
					def="false")
			boolean maxCPU,
			
			@Option (name="v", description =
					"Remove the Maximum violations, before preventive action is applied.",
					def="false")
			boolean maxViolations,
			
			@Option (name="a", description =
					"Remove the preventive action",
					def="false")
			boolean action,
			
			@Option (name="e", description =
					"Remove all of the above",
					def="false")
			boolean all
		)
	{
		String   prefix = getPrefix (bundle);
		List<String>  keys = new ArrayList<String>();
		
		// -e switches on every flag, so all ten keys are requested for removal.
		if (all)
			action = maxViolations = maxCPU = newMemSize = oldMemSize =
			maxWrites = maxOpenFiles = maxDisk = maxSockets = maxThreads = true;

		// These key suffixes must stay the same as the ones update writes, or removal will not
		// find the entries.
		if (maxThreads)		keys.add (prefix + ".maxThreads");
		if (maxSockets)		keys.add (prefix + ".maxSockets");
		if (maxDisk)		keys.add (prefix + ".maxDisk");
		if (maxOpenFiles)	keys.add (prefix + ".maxOpenFiles");
		if (maxWrites)		keys.add (prefix + ".maxWrites");
		if (oldMemSize)		keys.add (prefix + ".oldMemSize");
		if (newMemSize)		keys.add (prefix + ".newMemSize");
		if (maxCPU)			keys.add (prefix + ".maxCPU");
		if (maxViolations)	keys.add (prefix + ".maxViolations");
		if (action)			keys.add (prefix + ".action");
		
		// The service is not called when no key was selected.
		if (keys.isEmpty()) {
			println("Please provide some options to specify which keys to remove");
		}
		else {
			// NOTE is printed only when the service reports that the policy actually changed.
			boolean changed = service.removePolicy(keys.toArray(new String[keys.size()]));
			if (changed) {
				println("The following keys were removed: %s", keys);
				println(NOTE);
			}
			else
				println("Policy not changed.");
		}
	}

	/**
	 * When the bundle's context name differs from its location, the bundle belongs to a group and
	 * the keys become "mbs.resman.group.<context>". When the two are equal, the keys are per
	 * bundle, "mbs.resman.<symbolic name>". For example, a bundle in context "media" gets
	 * "mbs.resman.group.media".
	 */
	private String getPrefix (Bundle bundle) {
		String location = bundle.getLocation();
		String contextName = service.getBundleContextName(location);
		final String prefix;
		
		if (!location.equals(contextName))
			prefix = "mbs.resman.group." + contextName;
		else
			prefix = "mbs.resman." + bundle.getSymbolicName();
		return prefix;
	}
}

/*
 * Provides the "services" shell commands, which read service references straight from
 * bundleContext. No service lookup is needed, so init always succeeds. ls prints one row per
 * reference, sorted by service ID, with the simple class names, the owning bundle and the PID.
 * details hands each reference to the inherited print with the provider and user flags. With -a,
 * both commands ignore the argument and take every registered service.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class ServicesCommands extends BuiltinCommands
{
	public ServicesCommands (BundleContext bc) {
		super (bc, "services", "Holds commands for working with services.");
	}

	public boolean init () {
		return true;
	}
	
	@Command (description = "Lists the available service(s).")
	public void ls (
			@Option (
					name = "a", def = "false",
					description="Ignores the service argument and prints information about ALL services available.")
				boolean doAll,
			@Argument (
					description="The service reference. The argument is either a filter or Service ID, PID or class.",
					required=false)
				ServiceReference[] refs
		) throws InvalidSyntaxException
	{
		// With a null class and a null filter, OSGi returns every registered service, or null when
		// there are none; the null check below covers that case.
		if (doAll)
			refs = bundleContext.getAllServiceReferences (null, null);

		if (null != refs) {
			// Sorts the array in place, so rows appear in ascending service ID order.
			Arrays.sort(refs, idSorter);
			
			println ("%5s %-40s %-40s %s", "ID", "Name", "Bundle", "PID");
			dashLine();
			
			for (ServiceReference<?> ref: refs) {
				// SERVICE_PID is optional; "-" is printed when it is absent.
				Object  pid = ref.getProperty(Constants.SERVICE_PID);
				println("%5d %-40s %-40s %s", ref.getProperty(Constants.SERVICE_ID),
						ocdToString(
							(String[])ref.getProperty(Constants.OBJECTCLASS)),
							BundleUtils.toString(ref.getBundle()),
							(null == pid)? "-" : pid.toString()
				);
			}
		}
	}

	@Command (
		description =
			"Prints information about the selected service(s).",
		aliases="d")
	public void details (
				@Option (
						name = "p", def = "false",
						description="Print the bundle providing the service.")
					boolean doProvidedServices,
	
				@Option (
						name = "u", def = "false",
						description="Print the bundle(s) using the service.")
					boolean doUsedService,
	
				@Option (
						name = "v", def = "false",
						description="Print verbose service information, implies -p and -u.")
					boolean doVerbose,
	
				@Option (
						name = "a", def = "false",
						description="Ignores the service argument and prints information about ALL services available.")
					boolean doAll,
				
				@Argument (
						description="The service reference. The argument is either a filter or Service ID, PID or class.",
						required=false)
					ServiceReference[] refs
			) throws InvalidSyntaxException
	{
		if (doAll)
			refs = bundleContext.getAllServiceReferences (null, null);

		if (null != refs) {
			for (ServiceReference<?> ref: refs) {
				// With -v, both the user section and the provider section are printed; the user
				// flag is passed first.
				print (ref, doUsedService | doVerbose, doProvidedServices | doVerbose);
				dashLine();
			}
		}
	}

	/**
	 * Removes the package from each class name, so {"org.osgi.service.log.LogService"} becomes
	 * "[LogService]". Two classes with the same simple name appear once, and the set's order is
	 * not defined.
	 */
	private final String ocdToString (String[] ocd) {
		Set<String> names = new HashSet<String>();
		
		for (String clazz: ocd) {
			int idx = clazz.lastIndexOf ('.');
			if (idx>0)
				clazz=clazz.substring (idx+1, clazz.length());
			names.add(clazz);
		}
		return names.toString();
	}
	
	/**
	 * Compares by SERVICE_ID, a Long that the OSGi framework gives each registration, so two
	 * distinct references do not tie.
	 */
	private final Comparator<ServiceReference> idSorter = new Comparator<ServiceReference>() {
		public int compare(ServiceReference o1, ServiceReference o2) {
			Long  l1 = (Long)o1.getProperty(Constants.SERVICE_ID);
			Long  l2 = (Long)o2.getProperty(Constants.SERVICE_ID);

			return l1.compareTo(l2);
		}
	};
}

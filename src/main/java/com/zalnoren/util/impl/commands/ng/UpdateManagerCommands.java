/*
 * Provides the "um" shell commands for the UpdateManager service, which init looks up and stores.
 * update copies the -p parameters and the optional folder into a new map, turns the type name into
 * an image code with getImageType, and calls updateImage. details reads the supported action bits,
 * fetches the current version of each supported image, then prints the last update status and
 * those versions. The image codes 1, 2 and 4 are the same values that details tests as action
 * bits.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.mbs.framework.updatemanager.UpdateManager;
import com.zalnoren.util.impl.parser.Utils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class UpdateManagerCommands extends BuiltinCommands {
	private  UpdateManager service;
	
	public UpdateManagerCommands (BundleContext bc) {
		super (bc, "um", "Holds the Update Manager Service commands");
	}

	public boolean init () {
		service = getService(UpdateManager.class);
		if (null == service)
			return false;
		else
			return true;
	}

	@Command (description = "Triggers update of the OSGi stack image, JVM image or OS image.")
	public void update (
				@Option (name="t", def="osgi", description =
					"Specifies the type of image. Can be: 'osgi' (default), 'os' or 'jvm'."
					)
				final String  pType,
		
				@Option (name="p", def="<nil>", description =
					"Specifies additional parameter for the update."
					)
				final Map<?, ?> params,
				
				@Argument (required = false, description =
					"The folder, containing the update image. If not specified, " +
					"the update manager will search for the update in the default location."
					)
				final File  updateFolder
		) throws Exception
	{
		// A new map, so the caller's -p map is never modified.
		Map<Object, Object> parameters = new HashMap<Object, Object>();
		if (null != params)
			parameters.putAll(params);
		
		// Put after the user parameters, so the folder always overrides any "image.location" given
		// with -p. Without a folder the update manager uses its default location.
		if (null != updateFolder)
			parameters.put("image.location", updateFolder.getAbsolutePath());
		
		// The type is checked before any service call, so an invalid type leaves no update
		// started.
		final int type = getImageType (pType);
		if (type < 0) {
			println ("Invalid image type: %s. Use 'osgi', 'os' or 'jvm'!", pType);
			return;
		}
		
		println ("Starting update...");
		// Any exception from updateImage propagates, so "Success." is printed only when the call
		// returns normally.
		service.updateImage(parameters, type);
		println("Success.");
	}
	
	
	@Command (
		description	= "Retrieves some status information and supported updates type.",
		aliases		= "d"
		)
	public void details (PrintStream out)
	{
		// Each version stays null when its image type is not supported, and null versions are
		// skipped in the output.
		String osgiVer=null, jvmVer=null, osVer=null;
		
		// action bits: 1 = OSGi image, 2 = JVM image, 4 = OS image
		final int actions = service.getSupportedActions();
		println ("--- Supported Actions ---");
		
		if ((actions & 1) != 0) {
			println ("  OSGi Image Update");
			osgiVer = service.getCurrentImageVersion(1);
		}
		
		if ((actions & 2) != 0) {
			println ("  JVM Image Update");
			jvmVer = service.getCurrentImageVersion(2);
		}
		
		if ((actions & 4) != 0) {
			println ("  OS Image Update");
			osVer = service.getCurrentImageVersion(4);
		}
		
		println ("--- Last Update Status Information ---");
		final Map status = service.getLastUpdateStatus();
		if (null == status)
			println("  n/a");
		else {
			// copy the status into a Hashtable for Utils.print()
			final Hashtable props = new Hashtable();
			props.putAll(status);
			Utils.print (props, out);
		}
		
		println ("--- Versions of current images ---");
		if (null != osgiVer)
			println ("%30s : %s", "OSGi Framework",		osgiVer);
		if (null != jvmVer)
			println ("%30s : %s", "Java Virtual Machine",	jvmVer);
		if (null != osVer)
			println ("%30s : %s", "Operating System",		osVer);
	}
	
	/**
	 * Trims the name and matches it case-sensitively: " jvm " gives 2, while "OSGi" gives -1,
	 * which update reports as an invalid type.
	 */
	private static int getImageType (final String type) {
		final int result;
		
		String trimmed = type.trim();
		
		if ("osgi".equals(trimmed))
			result = 1;
		else if ("os".equals(trimmed))
			result = 4;
		else if ("jvm".equals(trimmed))
			result = 2;
		else
			result = -1;
			
		return result;
	}
}

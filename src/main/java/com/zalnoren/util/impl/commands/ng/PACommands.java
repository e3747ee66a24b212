/*
 * Provides the "pa" console scope over the OSGi Permission Admin service: listing permissions by
 * location or bundle, clearing them all, or removing one location's set. init caches the service,
 * which the commands use without a null check. Permissions are printed in their encoded form
 * through print, one per line.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

public class PACommands extends BuiltinCommands {
    private PermissionAdmin service;

    public PACommands(BundleContext bc) {
	super(bc, "pa", "Holds the Permission Admin Service commands.");
    }

    public boolean init() {
	service = getService(PermissionAdmin.class);
	return service != null;
    }

    @Command(description = "Prints information about security permissions.")
    public void ls(@Option(name = "b", def = "", description = "The bundles, which permissions to list.") Bundle[] bundles,
	    @Argument(description = "The location for which to list the permissions. If this argument and -b option are not set, then all permissions are listed.", required = false) String location) {
	List<String> allowedLocations = new ArrayList<String>();
	// With neither -b nor a location, every location known to the service is listed, plus the
	// defaults below; otherwise only the given bundles' locations and the given location are
	// listed.
	if (null == bundles && null == location) {
	    String[] locs = service.getLocations();
	    if (locs != null) {
		allowedLocations.addAll(Arrays.asList(locs));
	    }
	}
	if (bundles != null) {
	    for (Bundle b : bundles) {
		// Each bundle contributes its install location, because Permission Admin keys permissions
		// by location.
		allowedLocations.add(b.getLocation());
	    }
	}
	if (location != null) {
	    allowedLocations.add(location);
	}
	if (null == bundles && null == location) {
	    println("Default Permissions: ");
	    print(service.getDefaultPermissions());
	}
	for (String loc : allowedLocations) {
	    println("%s: ", loc);
	    print(service.getPermissions(loc));
	}
    }

    @Command(description = "Clear all permissions.")
    public void reset() {
	String[] locations = service.getLocations();
	// The defaults are cleared too, even when no location has permissions.
	if (locations != null) {
	    for (int i = 0; i < locations.length; i++) {
		// Passing null removes the location's permissions instead of storing an empty set.
		service.setPermissions(locations[i], null);
	    }
	}
	service.setDefaultPermissions(null);
	println("Success.");
    }

    @Command(description = "Removes the permissions associated with the specified location.")
    public void rm(@Argument(description = "The location for which to remove the permissions. Use '<default>' as location to remove default permissions.") String location) {
	// The literal "<default>" selects the default permissions instead of a location with that
	// name.
	if ("<default>".equals(location)) {
	    service.setDefaultPermissions(null);
	} else {
	    service.setPermissions(location, null);
	}
	println("Success.");
    }

    private void print(PermissionInfo[] array) {
	// A location with no permissions yields null, which prints as N/A like an empty array.
	if (array == null || array.length == 0) {
	    println("  %s", "N/A");
	} else {
	    for (int i = 0; i < array.length; i++) {
		println("  %s", array[i].getEncoded());
	    }
	}
    }
}

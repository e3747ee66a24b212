/*
 * Provides the "pa" command group for viewing and clearing entries of the OSGi Permission Admin
 * service, which keeps permissions per bundle location plus a set of default permissions. ls
 * gathers the locations to show and prints each one's permissions in encoded form through the
 * shared print helper. reset and rm remove permissions by setting them to null. The
 * PermissionAdmin reference is looked up once in init.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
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

/**
 * Commands interface for  managing the Permission Admin Service
 */
public class PACommands extends BuiltinCommands {
    private PermissionAdmin service;

    public PACommands(BundleContext bc) {
        super(bc, "pa", "Holds the Permission Admin Service commands.");
    }

    public boolean init() {
        service = getService(PermissionAdmin.class);
        return null != service;
    }

    @Command(
            description = "Prints information about security permissions.")
    public void ls(
            @Option(name = "b",
                    def = "",
                    description = "The bundles, which permissions to list.") Bundle[] bundles,
            @Argument(
                    description = "The location for which to list the permissions." +
                            " If this argument and -b option are not set, then all permissions are listed.",
                    required = false) String location) {

        List<String> allowedLocations = new ArrayList<String>();

        // Only when neither -b nor a location is given are all stored locations listed, together
        // with the defaults printed below. Otherwise just the requested ones are shown, and a
        // bundle whose location equals the argument appears twice.
        if (null == bundles && null == location) {
            String[] locs = service.getLocations();
            if (locs != null) {
                allowedLocations.addAll(Arrays.asList(locs));
            }
        }

        if (bundles != null) {
            for (Bundle b : bundles) {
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
            // A location with nothing stored prints N/A instead of being skipped, so an unknown
            // location can still be queried.
            print(service.getPermissions(loc));
        }
    }

    @Command(
            description = "Clear all permissions.")
    public void reset() {
        String[] locations = service.getLocations();

        // The defaults are cleared whether or not some locations exist.
        service.setDefaultPermissions(null);
        if (locations != null) {
            for (int i = 0; i < locations.length; i++) {
                // Setting null removes the location's entry, so getLocations no longer returns
                // that location afterwards.
                service.setPermissions(locations[i], null);
            }
            println("Success.");
        } else {
            println("Operation successful (though no locations were found).");
        }
    }

    @Command(
            description = "Removes the permissions associated with the specified location.")
    public void rm(@Argument(description = "The location for which to remove the permissions." +
                                           " Use '<default>' as location to remove default permissions.") String location) {
        String[] locs;
        int i;
        boolean exists = false;

        locs = service.getLocations();
        // With no location stored at all, only "<default>" can be removed.
        for (i = 0; locs != null && i < locs.length; i++) {
            if (locs[i].equals(location)) {
                exists = true;
                break;
            }
        }

        // A location equal to "<default>" always clears the default permissions and never a stored
        // location with that name.
        if ("<default>".equals(location)) {
            service.setDefaultPermissions(null);
        } else {
            if (!exists) {
                println("No location found.");
                return;
            } else {
                service.setPermissions(location, null);
            }
        }

        println("Success.");
    }

    /**
     * Prints each permission's encoded string indented by two spaces, or N/A when the array is
     * null or empty.
     */
    private void print(PermissionInfo[] array) {
        if (array == null || array.length == 0) {
            println("  %s", "N/A");
        } else {
            for (int i = 0; i < array.length; i++) {
                println("  %s", array[i].getEncoded());
            }
        }
    }
}

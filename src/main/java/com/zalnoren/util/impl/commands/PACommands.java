package com.zalnoren.util.impl.commands;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * This class provides pluggable commands for the Permission Admin Service.
 *
 */
public class PACommands extends AbstractCommands {

    //the group name
    private static final String GROUP_NAME = "pa"; //$NON-NLS-1$
            
    //the name of the list command
    private static final String LIST_CMD = "list"; //$NON-NLS-1$
    
    //the shortcut of the list command
    private static final String LIST_CMD_SHORT = "ls"; //$NON-NLS-1$
    
    //the name of the delete command
    private static final String DELETE_CMD = "delete"; //$NON-NLS-1$
    
    //the shortcut of the delete command
    private static final String DELETE_CMD_SHORT = "del"; //$NON-NLS-1$
    
    //the name of the clear command
    private static final String CLEAR_CMD = "clear"; //$NON-NLS-1$

    //the instance of the command info object that contains the command
    //information holded by the class
    private static CommandInfo[] commandsInfo;
    
    //the permision admin services
    private PermissionAdmin permAdminService;

    /**
     * Passes the registering to the super constructor
     * @param bc bundle context to be passed to the super constructor
     */
    public PACommands(BundleContext bc) {
        super(bc, GROUP_NAME, "Holds the Permission Admin Service commands"); //$NON-NLS-1$
    }

    /**
     * Looks up the Permission Admin Service.
     *
     * @return true if the service is available
     * @see com.zalnoren.util.impl.commands.AbstractCommands#init()
     */
    @Override
    public boolean init() {
    	// The service is looked up once here; every command later relies on this reference and
    	// reports the service as unavailable while it is null.
    	permAdminService = (PermissionAdmin) getService(PermissionAdmin.class.getName());
    	return permAdminService != null;
    }

    /**
     * Executes the commands
     * @param command the command
     * @param params the parameters of the command
     * @param out the outputstream
     */
    public void executeCommand(String command, String[] params, 
    		PrintStream out) {
        if (permAdminService == null) {
            out.println(
            	NLS.fmt(CPAMessages.SERVICE_NOT_AVAILABLE_MSG, 
            		CPAMessages.PA_SERVICE_NAME));
            return;
        }
        // Command names are compared case-sensitively, so "LS" or "List" fall through to the
        // incorrect-command message.
        if (command.equals(LIST_CMD) || command.equals(LIST_CMD_SHORT)) {
            doList(out, params);
        } else if (command.equals(CLEAR_CMD)) {
            doClear(out);
        } else if (command.equals(DELETE_CMD) || 
        		command.equals(DELETE_CMD_SHORT)) {
            doDelete(out, params);
        } else {
            out.println(NLS.fmt(CPAMessages.INCORRECT_CMD_MSG, command));
        }
    }

    /**
     * @return the commands info
     */
    public CommandInfo[] getCommandsInfo() {
        // The array is static and built lazily on first request, so all instances share one copy
        // of the command descriptions.
        if (null == commandsInfo) {
            commandsInfo = new CommandInfo[3];
            commandsInfo[0] = new CommandInfo(
                new String[] {LIST_CMD, LIST_CMD_SHORT},
                NLS.fmt(CPAMessages.LIST_DESCRIPTION, "permissions"), //$NON-NLS-1$
                new String[] {"[filter]", NLS.fmt(CPAMessages.FILTER_BY, //$NON-NLS-1$
                		"bundle's location")}); //$NON-NLS-1$
            commandsInfo[1] = new CommandInfo(
                new String[] {DELETE_CMD, DELETE_CMD_SHORT},
                CPAMessages.DELETE_PERM_BY_BUNDLE, 
                new String[]{"LOCATION", CPAMessages.BUNDLE_LOCATION_PARAM}); //$NON-NLS-1$
            commandsInfo[2] = new CommandInfo(
                    new String[] {CLEAR_CMD},
                    CPAMessages.CLEAR_ALL_PERMISSIONS, 
                    new String[0]);
        }
        return commandsInfo;
    }

    //Gets the informtion for the cleared messages and prints it to the
    //outputstream
    private final void doClear(PrintStream out) {

        // A null result from getLocations means no bundle has location-specific permissions.
        String[] locations = permAdminService.getLocations();

        //clear all default permissions
        permAdminService.setDefaultPermissions(null);
        if (locations == null) {
            out.println(CPAMessages.NO_PERMS_MSG);
        } else {
            //clear permissions for all bundles
            for (int i = 0; i < locations.length; i++) {
                // Passing null removes the permissions stored for that location rather than
                // setting an empty set.
                permAdminService.setPermissions(locations[i], null);
            }

            out.println(CPAMessages.CLEARED_INFORMATION_MSG);
        }
    }

    //Gets the information about the listed permissions and prints it to 
    //the outputstream
    private final void doList(PrintStream out, String[] params) {
        Object[] locations = null;
        String bundleLocation = null;
        // Only the last parameter is kept, so "ls a b" filters by "b" alone; extra parameters are
        // silently ignored.
        for (int i = 0; params != null && i < params.length; i++) {
            bundleLocation = params[i];
        }
        // A filter lists only the matching locations; without one, the default permissions are
        // printed first and then every location.
        if (bundleLocation != null) {
            locations = getMatchingLocations(bundleLocation, 
                    permAdminService.getLocations());
        } else {
            locations = permAdminService.getLocations();
            doListDefaultPermissions(out);
        }
        doListPermissionsByLocations(out, locations);
    }

    //If a list command is used without any parameters the default
    //permissions are also printed to the outputstream.
    private final void doListDefaultPermissions(PrintStream out) {
        out.println("Default permissions:");
        PCommandsUtils.printChars(out, '-', 60, true);
        printPermissionInfosArray(out, permAdminService.getDefaultPermissions(), 
                20);
        
    }
    
    /**
     * This method deletes the permissions that match the given bundle location.
     */
    private final void doDelete(PrintStream out, String[] params) {
        String bundleLocation = null;
        // As with listing, only the last parameter is used as the location.
        for (int i = 0; params != null && i < params.length; i++) {
            bundleLocation = params[i];
        }
        if (bundleLocation == null) {
            out.println(CPAMessages.BUNDLE_LOCATION_MISSING_MSG); 
        } else {
            // The exact location is cleared first, then every location containing it as a
            // substring, so "del file:" also clears "file:/a.jar" and "file:/b.jar".
            permAdminService.setPermissions(bundleLocation, null);
            Object[] locations = getMatchingLocations(bundleLocation, 
                                                      permAdminService.getLocations());
            // This branch is reached when nothing else matched, even though the exact location may
            // already have been cleared above.
            if (locations == null) {
                out.println(NLS.fmt(CPAMessages.PERMISSIONS_FOUND_MSG, "None")); //$NON-NLS-1$
            } else {
                for (int i = 0; i < locations.length; i++) {
                    permAdminService.setPermissions((String)locations[i], null);
                }
                out.println(NLS.fmt(CPAMessages.DELETED_SUCCESSFULLY, bundleLocation));
            }
        }
    }

    //Prints the information about the matched locations in the outputstream
    private final void doListPermissionsByLocations(PrintStream out, 
            Object[] locations) {
        // Both branches print the same header; a null array means no location matched or none
        // exist.
        if (locations == null) {
            out.println(CPAMessages.PERMISSIONS_FOUND_MSG);
            PCommandsUtils.printChars(out, '-', 60, true);
            out.println("None");
            return;
        } else {
            out.println(CPAMessages.PERMISSIONS_FOUND_MSG);
            PCommandsUtils.printChars(out, '-', 60, true);
            for (int i = 0; i < locations.length; i++) {
                out.println("Location: " + locations[i]); //$NON-NLS-1$
                printPermissionInfosArray(out, 
                        permAdminService.getPermissions((String) locations[i]), 
                        20);
               
            }
        }
    }

    //Prints an array of the permission information's in the outputstream
    private final static void printPermissionInfosArray(PrintStream out,
            PermissionInfo[] array, int indent) {
        // Null and empty arrays are printed identically as "None".
        if (array == null || array.length == 0) {
            out.println("None");
            return;
        } else {
            out.println();
            for (int i = 0; i < array.length; i++) {
                // Each encoded permission is printed starting at the given indent column, wrapped
                // to a width of 60.
                CPACommands.printIndentedColumn(out, indent, array[i].getEncoded(), 60);

            }
        }
    }

    //Gets the matching locations for bundles according to the given bundle's 
    //location
    private final static Object[] getMatchingLocations(String bundleLocation,
            String[] locations) {
        List list = new ArrayList();
        
        for (int i = 0; locations != null && i < locations.length; i++) {
            // Matching is a plain case-sensitive substring test, not a filter expression; "jar"
            // matches every location containing "jar".
            if (locations[i].indexOf(bundleLocation) != -1) {
                list.add(locations[i]);
            }
        }
        
        Object[] result = list.toArray();
        
        // An empty match is returned as null so callers can treat "no locations" and "nothing
        // matched" the same way.
        return result.length == 0 ? null : result;
    }
}

/*
 * Base class for the built-in command groups: it passes the group name and help text to
 * AnnotatedCommands, holds shared table header and status strings, and offers helpers that
 * subclasses use to print bundle lists and the properties of a service reference. Subclasses must
 * implement init to report whether they can operate.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.BundleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Holds the common constants and helpers for the Built-in commands.
 */
public abstract class BuiltinCommands extends AnnotatedCommands
{
    protected static final String BUNDLE = "Bundle";
    protected static final String ID = "ID";
    protected static final String PID = "PID";
    
    protected static final String NAME = "Name";
    protected static final String DESCRIPTION = "Description";
    protected static final String STATUS = "Status";
    protected static final String SUCCESS = "Success.";
    protected static final String FAILED = "Failed!";
    protected static final String FAILED_WITH_MSG = "Failed: %s!";
    protected static final String TYPE = "Type";
    protected static final String TIME = "Time";
    protected static final String NA = "N/A";
    protected static final String SERVICE_NA = "Service %s not available!";
    
    public BuiltinCommands(BundleContext bc, String name, String help) {
        super(bc, name, help);
   }
    
    /**
     * Implementations return false when something they depend on is missing, as
     * BackupAdminCommands does when no BackupAdmin service is found.
     */
    public abstract boolean init ();

    // Utility
    protected static String toString(Bundle [] bundles) {
        // Each bundle is rendered through BundleUtils, and the list's own toString joins them into
        // a form like [a, b]. The bundles array must not be null.
        List<String> names = new ArrayList<String>(bundles.length);
        for (Bundle b : bundles) {
            names.add( BundleUtils.toString( b ) );
        }
        return names.toString();
    }
    
    protected void print (ServiceReference<?> ref, boolean usedBy, boolean providedBy) {
        String [] keys = ref.getPropertyKeys();
        // Keys are sorted in place so properties print in alphabetical order, and each value is
        // formatted by getValueString.
        Arrays.sort( keys );
        
        for (String key : keys) {
            println("%22s %s", key, getValueString( ref.getProperty( key ) ) );                
        }
        
        if(usedBy) {
            Bundle [] bundles = ref.getUsingBundles();
            // getUsingBundles gives null when no bundle uses the service, and in that case the
            // Used by line is left out.
            if(null != bundles) {
                println("%22s %s", "Used by", toString(bundles));    
            }            
        }
        
        if(providedBy) {
            println("%22s %s", "Provided by", BundleUtils.toString(ref.getBundle()));
        }
    }
}

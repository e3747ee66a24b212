/*
 * Exposes BackupAdmin operations as shell commands in the "backup" group: listing providers,
 * showing the last backup and restore results, and saving or restoring bundle data through a file
 * stream. init must run before details, save or load, because they call methods on the service it
 * stores, while ls reads providers through a tracker instead. save and load follow the same flow:
 * reject an empty selection, open the file, pick the whole-framework or the per-bundle overload,
 * print the returned status table, then close the stream.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Represents the build-in commands for the BackupAdmin Service.
 */
public class BackupAdminCommands extends BuiltinCommands
{
    /**
     * Set only by init, and stays null if the BackupAdmin lookup found nothing.
     */
    private BackupAdmin service;

    public BackupAdminCommands(final BundleContext bc) {
        super(bc, "backup", "Holds the Backup Admin Service commands.");
    }

    /**
     * Returns false when no BackupAdmin service was obtained, which tells the caller this command
     * set cannot work.
     */
    public boolean init() {
        service = getService(BackupAdmin.class);
        return service != null;
    }

    @Command(description = "Lists the available backup providers.")
    public void ls() {
        ServiceTracker<BackupProvider, BackupProvider> tracker = getServiceTracker(BackupProvider.class);
        // The tracker gives null rather than an empty array when it tracks no provider, so the N/A
        // branch covers that case.
        ServiceReference[] references = tracker.getServiceReferences();
        if (null == references) {
            println(NA);
        } else {
            println("%5s %20s %s", ID, PID, BUNDLE);
            dashLine();
            
            for (ServiceReference ref : references) {
                println("%5s %20s %s",
                		ref.getProperty(Constants.SERVICE_ID),
                		ref.getProperty(Constants.SERVICE_PID),
                		BundleUtils.toString(ref.getBundle()));
            }
        }
    }


    @Command(description = "Prints information about the last backup and restore operations.", aliases = "d")
    public void details() {
        println("Last Restore Status:");
        dashLine();
        // Restore status prints before backup status, and dumpStatus prints n/a for either one the
        // service returns as null.
        dumpStatus(service.lastRestoreStatus());
        println("%nLast Backup Status:");
        dashLine();        
        dumpStatus(service.lastBackupStatus());
    }

    @Command(description = "Creates backup of the selected bundle(s) and exports it to the specified file.")
    public void save(
            @Argument(description = "The name of the file, where the backup should be exported.") final File destination,
            @Argument(required = false, description = "Optionally, the bundle(s) to backup. If this is not set, all bundles will be backed up.") final Bundle[] bundles)
            throws IOException, BackupAdminException {


        // A null or empty selection stops here, before the destination file is opened or created,
        // so nothing is written.
        if(null == bundles || bundles.length == 0) {
            println("No matching bundle(s)!");
            return ;
        }

        FileOutputStream stream = new FileOutputStream(destination);
        try {
            MultiBackupStatus status;
            // Only the counts are compared. With 40 bundles installed and 40 selected, the
            // overload without a bundle list is used; with 39 selected, the listed bundles are
            // passed on.
            boolean forceAuto = bundles.length == bundleContext.getBundles().length;
            if(forceAuto) {
                status = service.backup(stream, false);
            } else {
                status = service.backup(Arrays.asList(bundles), stream, false);
            }
            
            if (status != null) {
                dumpStatus(status);
            }  
        } finally {
            // Runs even when backup throws, so the file handle is released on both paths.
            stream.close();
        }
    }

    @Command(description = "Restores a previous backup of from the specified file.")
    public void load(
            @Argument(description = "The name of the file, that contains previous backup.") final File source,
            @Argument(required = false, description = "Optionally, the bundle(s) to restore. If this is not set, all existing bundle configurations will be restored.") final Bundle[] bundles)
            throws BackupAdminException, IOException {

        if(null == bundles || bundles.length == 0) {
            println("No matching bundle(s)!");
            return ;
        }

        FileInputStream stream = new FileInputStream(source);
        try {
            MultiBackupStatus status;
            // Uses the same count comparison as save: a selection as large as the installed bundle
            // set restores through the overload without a bundle list.
            boolean forceAuto = bundles.length == bundleContext.getBundles().length;
            if(forceAuto) {
                status = service.restore(stream, false);
            } else {
                status = service.restore(Arrays.asList(bundles), stream, false);
            }
            
            if (status != null) {
                dumpStatus(status);
            }
        } finally {
            stream.close();
        }
    }

    private void dumpStatus(final MultiBackupStatus status) {
        if (null == status) {
            println("n/a");
            return;
        }

        println("%10s %10s %10s %s", NAME, "Version", "Status", "Cause");
        dashLine();

        // Each row shows Success. for a status code of 0 and Failed! for any other code, followed
        // by the cause message, or n/a when there is no cause.
        for (int i = 0; i < status.getList().length; i++) {
            final BackupStatus bs = status.getList()[i];
            final Exception cause = bs.getCause();            
            println("%10s %10s %10s %s",
                    bs.getName(),
                    bs.getVersion(),
                    bs.getStatus() == 0 ? SUCCESS : FAILED,
                    null == cause ? "n/a" : cause.getMessage());
        }
    }

}

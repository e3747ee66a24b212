package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.PCommandsUtils;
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
 * Holds the Backup Admin Service commands.
 */
public class BackupAdminCommands extends BuiltinCommands {
	private BackupAdmin service;
	private static final String BUNDLE_ID = "Bundle ID";
	private static final String BUNDLE_SYMBOLIC_NAME = "Bundle Symbolic Name";
	
	public BackupAdminCommands(BundleContext ctx) {
		super (ctx, "backup", "Holds the Backup Admin Service commands.");
	}
	
	/**
	 * The commands are usable only when a BackupAdmin service is available.
	 */
	@Override
	public boolean init() {
		service = getService (BackupAdmin.class);
		return service != null;
	}
	
	/**
	 * Lists the available backup providers.
	 */
	@Command (description = "Lists the available backup providers.")
	public void ls() {
		ServiceTracker<BackupProvider, BackupProvider> tracker = getServiceTracker(BackupProvider.class);
        ServiceReference[] references = tracker.getServiceReferences();
		// getServiceReferences returns null when no provider is tracked.
		if (null == references) {
			println("N/A");
		}
		else {
			String pattern = "%-5s %-20s %-15s %s";
			println (pattern, "ID", "PID", BUNDLE_ID, BUNDLE_SYMBOLIC_NAME);
			dashLine();
			for (ServiceReference ref : references) {
				Object pidProperty = ref.getProperty(Constants.SERVICE_PID);
				if (pidProperty == null) {
					pidProperty = "n/a";
				}
				// The bundle name falls back from the symbolic name, to the Bundle-Name header, to
				// the jar name taken from the location.
				Bundle b = ref.getBundle();
				String bundleName = b.getSymbolicName();
				if (null == bundleName || bundleName.length() == 0) {
					bundleName = b.getHeaders().get(Constants.BUNDLE_NAME);
				}
				if (null == bundleName || bundleName.length() == 0) {
					bundleName = BundleUtils.getBundleJarName(b.getLocation());
				}
				
				Object id = ref.getProperty(Constants.SERVICE_ID);
				Object bundleId = ref.getBundle().getBundleId();
				println(pattern, id, pidProperty, bundleId, bundleName);
			}
		}
	}
	
	/**
	 * Prints information about the last backup and restore operations.
	 */
	@Command (aliases = "d", description = "Prints information about the last backup and restore operations.")
	public void details() {
		println ("Last Restore Status:");
		println("");
		dumpStatus (service.lastRestoreStatus());
		
		// %n in the format produces a line separator.
		println ("%nLast Backup Status:");
		println("");
		dumpStatus (service.lastBackupStatus());
	}
        
	/**
	 * Creates backup of the selected bundle(s) and exports it to the specified file.
	 * @param destination
	 * 				The name of the file, where the backup should be exported.
	 * 
	 * @param bundles
	 * 				Optionally, the bundle(s) to backup. If this is not set, all bundles will be backed up.
	 * @throws IOException 	
	 * @throws BackupAdminException
	 */
	@Command (description="Creates backup of the selected bundle(s) and exports it to the specified file.")
	public void save(@Argument (description="The name of the file, where the backup should be exported.")
			File destination,
		@Argument (required = false, description="Optionally, the bundle(s) to backup. If this is not set, all bundles will be backed up.")
			Bundle[] bundles) throws IOException, BackupAdminException {
		// An empty or unmatched bundle selection aborts here, before the destination file is
		// opened, so the file is neither created nor truncated.
		if ( (null == bundles) || (bundles.length == 0) ) {
			println ("No matching bundle(s)!");
			return;
		}
		FileOutputStream stream = null;
		stream = new FileOutputStream(destination);
		try{
			MultiBackupStatus status = null;
			// When the selection count equals the number of installed bundles, the full backup
			// call is used instead of the list variant. Only the counts are compared, not the
			// bundles themselves.
			boolean forceAuto = bundles.length == bundleContext.getBundles().length;
			if(forceAuto){
				status = service.backup(stream, false);				
			}else{
				status = service.backup(Arrays.asList(bundles), stream, false);
			}
			if(status!=null){
				dumpStatus(status);
			}		
		}finally{
			// The stream is closed even if the backup throws.
			stream.close();			
		}
	}
        
	/**
	 * Restores a previous backup of from the specified file.
	 * @param source
	 * 				The name of the file, that contains previous backup.
	 * 
	 * @param bundles
	 * 				Optionally, the bundle(s) to restore. If this is not set, all existing bundle configurations will be restored.
	 * @throws BackupAdminException 
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	@Command (description="Restores a previous backup of from the specified file.")
	public void load(@Argument (description="The name of the file, that contains previous backup.")
			File source,
		@Argument (required = false, description="Optionally, the bundle(s) to restore. If this is not set, all existing bundle configurations will be restored.")
			Bundle[] bundles) throws BackupAdminException, IOException {
		if ( (null == bundles) || (bundles.length == 0) ) {
			println ("No matching bundle(s)!");
			return;
		}
		FileInputStream stream = null;
		stream = new FileInputStream(source);
		try{
			MultiBackupStatus status = null;
			// Same count comparison as in save: a selection the size of all installed bundles
			// triggers the full restore.
			boolean forceAuto = bundles.length == bundleContext.getBundles().length;
			if(forceAuto){
				status = service.restore(stream, false);				
			}else{
				status = service.restore(Arrays.asList(bundles), stream, false);				
			}
			if(status!=null){
				dumpStatus(status);
			}
		}finally{
			// The stream is closed even if the restore throws.
			stream.close();
		}
	}
        
	/**
	 * Dumps the Multi Status in a user friendly manner.
	 * @param status	A {@link MultiBackupStatus} object, that encapsulates the status of previous backup or restore operation.
	 */
	private void dumpStatus(MultiBackupStatus status) { 
		String[] prettyName, prettyVersion, prettyStatus, prettyCause;
		if (null == status) {
			println("n/a");
			return;
		}
		println ("%-50s %-30s %-15s %s", "Name", "Version", "Status", "Cause");
		dashLine (120);
		// A status of 0 means success; any other value is reported as failed.
		for (int i = 0; i < status.getList().length; i++) {
			BackupStatus bs = status.getList()[i];
			Exception cause = bs.getCause();
			// Each column is wrapped to its printed width (50, 30 and 15), while the cause is
			// wrapped to 20.
			prettyName = PCommandsUtils.breakDownString(bs.getName(), 50);
			prettyVersion = PCommandsUtils.breakDownString(bs.getVersion(), 30);
			prettyStatus = PCommandsUtils.breakDownString(bs.getStatus() == 0 ? "Success." : "Failed!", 15);
			prettyCause = PCommandsUtils.breakDownString(null == cause ? "n/a" : cause.getMessage(), 20);
			prettyPrintStatus(prettyName, prettyVersion, prettyStatus, prettyCause);
		}
	}
        
	/**
	 * Formats the given string arrays and prints them.
	 * @param name
	 * @param version
	 * @param status
	 * @param cause
	 */
	private void prettyPrintStatus(String[] name, String[] version, String[] status, String[] cause) {
		// Prints as many rows as the longest column, padding the shorter columns with empty
		// strings so the fields stay aligned.
		for (int i = 0; i < name.length || i < version.length || i < status.length || i < cause.length; i++) {
			String currentName = i < name.length ? name[i] : "";
			String currentVersion = i < version.length ? version[i] : "";
			String currentStatus = i < status.length ? status[i] : "";
			String currentCause = i < cause.length ? cause[i] : "";
			println ("%-50s %-30s %-15s %s", currentName, currentVersion, currentStatus, currentCause);
		}
	}
}

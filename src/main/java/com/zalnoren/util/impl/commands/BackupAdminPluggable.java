/*
 * Exposes a "backup" console command group over the BackupAdmin service: listing registered
 * BackupProvider services, forcing a backup to or a restore from a local file, and printing the
 * last backup or restore status. executeCommand dispatches on the command name or alias. Backup
 * and restore arguments go through parseAll into a file-first array, which forceBackup or
 * forceRestore turn into a file stream for callBackupAdmin. The admin service is fetched through
 * the inherited getService, so its tracker is opened on first use and kept until close. Most
 * commands build their output in a byte buffer and write it to the caller's stream in one step.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class BackupAdminPluggable extends AbstractCommands {

    private static final String GROUP_NAME = "backup";
    /**
     * Each command array holds the full name and then its alias; executeCommand matches either one
     * ignoring case, and getCommandsInfo passes the whole array to CommandInfo.
     */
    private static final String[] LIST_BACKUP_SERVICES = {"list", "ls"};

    private static final String[] FORCE_BACKUP = {"backup", "bk"};
    private static final String[] FORCE_RESTORE = {"restore", "rs"};
    private static final String[] LAST_BACKUP = {"lastb", "lb"};
    private static final String[] LAST_RESTORE = {"lastr", "lr"};

    /**
     * Pairs of option syntax and description, given to CommandInfo as the parameter help for
     * backup; IMPORT_DESCR below plays the same role for restore.
     */
    private static final String[] EXPORT_DESCR = {
            "[-f location]", "Location on local file system for exporting bundle configurations",
            "[-b bundleid[, bundleid....]]", "List of bundle ids to export their configurations or nothing for all bundles"
    };

    private static final String[] IMPORT_DESCR = {
            "[-f location]", "Location on local file system for restoring bundle configurations",
            "[-b bundleid[, bundleid....]]", "List of bundle ids to restore their configurations or nothing for all bundles"
    };

    /**
     * Static, so the help table built by getCommandsInfo is shared by every instance.
     */
    private static CommandInfo[] commandInfos = null;

    public BackupAdminPluggable(BundleContext bc)  {
        super(bc, GROUP_NAME, "Holds the Backup Admin Service commands");
    }

    @Override
    public boolean init() {
        // Succeeds only if a BackupAdmin service is available right now; the lookup also opens and
        // caches its tracker, which close later releases.
        if(null != getBackupAdmin()) {
            return true;
        }
        return false;
    }

    private BackupAdmin getBackupAdmin() {
        // Returns null when no BackupAdmin is currently tracked; repeated calls reuse the tracker
        // stored in the inherited map.
        return (BackupAdmin)getService(BackupAdmin.class.getName());
    }

    private void listBackup(PrintStream writer) {
        ServiceReference[] regged = null;
        try {
            // A null filter returns every BackupProvider reference; if the call throws anyway,
            // regged stays null and is reported as no services.
            regged = bundleContext.getAllServiceReferences(BackupProvider.class.getName(), null);
        } catch (InvalidSyntaxException exc) {
            // ;
        }
        if ((regged == null) || (regged.length == 0)) {
            writer.println("No backup services found!");
            return;
        }

        // Lines are buffered first so that only the no-services message is printed when every
        // reference turns out to be unavailable.
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
        PrintStream out = new PrintStream(byteArray, false);

        out.println("Registered backup services:\n");

        int count = 0;
        for (int i = 0; i < regged.length; i++) {
            // getService may return null if the provider was unregistered after the references
            // were fetched; such entries are skipped and not counted.
            BackupProvider service = (BackupProvider)bundleContext.getService(regged[i]);
            if (service != null) {
                // Numbering uses count rather than i, so numbers stay consecutive from 1 even when
                // references are skipped.
                out.println(
                    new StringBuilder().append(Integer.toString(++count)).append('.').append(' ')
                        .append(service.getClass().getName())
                            .append(" by bundle ")
                            .append(regged[i].getBundle().getSymbolicName())
                            .append(' ')
                            .append(regged[i].getBundle().getVersion())
                            .append(", ID ")
                            .append(regged[i].getBundle().getBundleId())
                    .toString()
                );
                // Releases the usage taken by getService once the line has been built.
                bundleContext.ungetService(regged[i]);
            }
        }

        out.println();

        try {
            if (count == 0) {
                writer.println("No backup services found!");
            } else {
                byteArray.writeTo(writer);
            }
        } catch (IOException exc) {
            // ;
        }
    }

    /**
     * Accepts "-f file [-b id...]" or "-b id... -f file" and returns the file first, then the ids,
     * or null for any other shape. For example "-f out.bin -b 3 7" and "-b 3 7 -f out.bin" both
     * give [out.bin, 3, 7], while "-f out.bin x" gives null. The caller's check for at least two
     * params keeps params[1] in range.
     */
    private List<String> parseCommandArgs(String[] params) {
        List<String> args = new ArrayList<String>(2);
        if ("-f".equals(params[0])) {
            args.add(params[1]);
            // Only a file was given: the list holds just it, which callBackupAdmin treats as all
            // bundles.
            if (params.length == 2) {
                return args;
            }
            // A trailing "-b" with no ids also returns just the file, so it too means all bundles.
            if ("-b".equals(params[2])) {
                for (int i = 3; i < params.length; i++) {
                    args.add(params[i]);
                }
                return args;
            }
            else {
                return null;
            }
        } else if ("-b".equals(params[0])) {
            int i;
            // Collects ids up to the first -f; afterwards i points at -f, or past the end if there
            // is none.
            for (i = 1; i < params.length && !"-f".equals(params[i]); i++) {
                args.add(params[i]);
            }
            // Exactly one token must follow -f, so the length must be i + 2; in "-b 3 7 -f
            // out.bin" i is 3 and the length 5 matches.
            if (params.length != i + 2) {
                return null;
            }
            // Inserting the file at index 0 gives both argument orders the same layout.
            args.add(0, params[i + 1]);
            return args;
        } else {
            return null;
        }
    }

    private String[] parseAll(String[] params) {
        // Copies the parsed list into an array and passes null through, so forceBackup and
        // forceRestore can report a bad format.
        List<String> ls = parseCommandArgs(params);

        if (ls == null) {
            return null;
        }

        String[] args = new String[ls.size()];
        for (int i = 0; i < ls.size(); i++) {
            args[i] = ls.get(i);
        }

        return args;
    }

    /**
     * Backs up to os when it is non-null, otherwise restores from is. params[0] is the file name,
     * used only in error messages, and params[1..] are optional bundle ids. With just the file
     * name every bundle is handled; otherwise only the listed bundles are.
     */
    private void callBackupAdmin(InputStream is, OutputStream os, String[] params, PrintStream writer) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
        PrintStream out = new PrintStream(byteArray, false);

        MultiBackupStatus status = null;
        if (params.length == 1) {
            try {
                if (os != null) {
                    status = getBackupAdmin().backup(os, false);
                } else {
                    status = getBackupAdmin().restore(is, false);
                }
            } catch (Exception e) {
                // On failure the message and stack trace go into the buffer, and status stays
                // null, so no per-bundle lines follow.
                if (os != null) {
                    out.println(NLS.fmt("Cannot backup data to {0}", params[0]));
                } else {
                    out.println(NLS.fmt("Cannot restore data from {0}", params[0]));
                }
                e.printStackTrace(out);
            }
        } else {
            List<Bundle> bundles = new ArrayList<Bundle>(params.length - 1);
            // bids makes a repeated id count once, so "3 3" handles bundle 3 a single time.
            // Unknown or non-numeric ids are reported and left out, but the call still goes ahead
            // with the bundles that remain, even when the list is empty.
            HashSet<Long> bids = new HashSet<Long>();
            for (int i = 1; i < params.length; i++) {
                try {
                    Long bid = new Long(params[i]);
                    if (!bids.contains(bid)) {
                        Bundle b = bundleContext.getBundle(bid.longValue());
                        if (b != null) {
                            bids.add(bid);
                            bundles.add(b);
                        } else {
                            out.println(NLS.fmt("Incorrect bundle id - {0}!", params[i]));
                        }
                    }
                } catch (NumberFormatException nfe) {
                    out.println(NLS.fmt("Incorrect bundle id - {0}!", params[i]));
                }
            }
            try {
                if (os != null) {
                    status = getBackupAdmin().backup(bundles, os, false);
                } else {
                    status = getBackupAdmin().restore(bundles, is, false);
                }
            } catch (Exception e) {
                if (os != null) {
                    out.println(NLS.fmt("Cannot backup data to {0}", params[0]));
                } else {
                    out.println(NLS.fmt("Cannot restore data from {0}", params[0]));
                }
                e.printStackTrace(out);
            }
        }

        if (status != null) {
            for (int i = 0; i < status.getList().length; i++) {
                BackupStatus bs = status.getList()[i];
                // A per-bundle status of 0 prints OK and any other value prints FAILED.
                out.println("Status for " + bs.getName() + ' ' + bs.getVersion() + ": " + (bs.getStatus() == 0 ? "OK" : "FAILED"));
            }
        }

        try {
            // The buffered report goes to the caller's stream in one write; an IOException here is
            // ignored.
            byteArray.writeTo(writer);
        } catch (IOException exc) {
            // ;
        }
    }

    private void forceBackup(String[] params, PrintStream writer) {
        // params comes from parseAll; null means the arguments matched neither accepted form.
        if (params == null) {
            writer.println("Incorrect parameters format");
            return;
        }

        FileOutputStream fos = null;
        try {
            // Opening the FileOutputStream creates or truncates the file at params[0] before the
            // backup writes to it.
            fos = new FileOutputStream(params[0]);
            callBackupAdmin(null, fos, params, writer);
        }
        catch (FileNotFoundException e) {
            writer.println(NLS.fmt("Cannot create {0} stream to file {1}", "output", params[0]));
        }

        try {
            // fos is null only if the open failed, in which case there is nothing to close;
            // otherwise the file is closed after callBackupAdmin returns.
            if (fos != null) {
                fos.close();
            }
        } catch (IOException exc) {
            // ;
        }
    }

    private void forceRestore(String[] params, PrintStream writer) {
        if (params == null) {
            writer.println("Incorrect parameters format");
            return;
        }

        FileInputStream fis = null;
        try {
            // The file must already exist; otherwise the FileNotFoundException is reported and no
            // restore is attempted.
            fis = new FileInputStream(params[0]);
            callBackupAdmin(fis, null, params, writer);
        }
        catch (FileNotFoundException e) {
            writer.println(NLS.fmt("Cannot create {0} stream to file {1}", "input", params[0]));
        }

        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException exc) {
            // ;
        }
    }

    /**
     * Prints messageOp followed by the overall result, then one line per bundle plus the cause
     * message when one is set; a null status prints NULL.
     */
    private void dumpStatus(String messageOp, MultiBackupStatus mbs, PrintStream writer) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
        PrintStream out = new PrintStream(byteArray, false);

        out.print(messageOp);
        if (mbs == null) {
            out.println(" NULL");
        } else {
            out.println((mbs.getStatus() == 0 ? " OK" : " FAILED"));
            BackupStatus[] bs = mbs.getList();
            for (int i = 0; i < bs.length; i++) {
                out.println("Status for " + bs[i].getName() + ' ' + bs[i].getVersion() + ": " + (bs[i].getStatus() == 0 ? "OK" : "FAILED"));
                if (bs[i].getCause() != null) {
                    out.println("    cause: " + bs[i].getCause().getMessage());
                }
            }
        }

        try {
            byteArray.writeTo(writer);
        } catch (IOException exc) {
            // ;
        }
    }

    /**
     * Dispatches by name or alias, ignoring case. list takes no parameters; backup and restore
     * need at least two tokens, a flag and its value; lastb and lastr ignore any parameters.
     */
    public void executeCommand(String command, String[] params, PrintStream writer) {
        if (LIST_BACKUP_SERVICES[0].equalsIgnoreCase(command) ||
                LIST_BACKUP_SERVICES[1].equalsIgnoreCase(command)) {
            if (params.length > 0) {
                writer.println("Incorrect parameters count!");
            } else {
                listBackup(writer);
            }
        } else if (FORCE_BACKUP[0].equalsIgnoreCase(command) ||
                FORCE_BACKUP[1].equalsIgnoreCase(command)) {
            if (params.length < 2) {
                writer.println("Incorrect parameters count!");
            } else {
                forceBackup(parseAll(params), writer);
            }
        } else if (FORCE_RESTORE[0].equalsIgnoreCase(command) ||
                FORCE_RESTORE[1].equalsIgnoreCase(command)) {
            if (params.length < 2) {
                writer.println("Incorrect parameters count!");
            } else {
                forceRestore(parseAll(params), writer);
            }
        } else if (LAST_BACKUP[0].equalsIgnoreCase(command) ||
                LAST_BACKUP[1].equalsIgnoreCase(command)) {
            // getBackupAdmin returns null if the backup admin service has gone away since init.
            BackupAdmin admin = getBackupAdmin();
            if (null == admin) {
                writer.println("Service BackupAdmin not available!");
            } else {
                dumpStatus("LAST BACKUP STATUS:", admin.lastBackupStatus(), writer);
            }
        } else if (LAST_RESTORE[0].equalsIgnoreCase(command) ||
                LAST_RESTORE[1].equalsIgnoreCase(command)) {
            // Looked up again on each call, as for lastb, so a missing service yields a message
            // instead of a call on null.
            BackupAdmin admin = getBackupAdmin();
            if (null == admin) {
                writer.println("Service BackupAdmin not available!");
            } else {
                dumpStatus("LAST RESTORE STATUS:", admin.lastRestoreStatus(), writer);
            }
        } else {
            writer.println(NLS.fmt("No such command: {0}!", command));
        }
    }

    public CommandInfo[] getCommandsInfo() {
        // The first call builds the five-entry help table; later calls return the same array.
        if (null == commandInfos) {
            commandInfos = new CommandInfo[5];
            commandInfos[0] = new CommandInfo(LIST_BACKUP_SERVICES, "Lists all registered backup services", null);
            commandInfos[1] = new CommandInfo(FORCE_BACKUP, "Calls backup admin to force a backup on specified bundles(s)", EXPORT_DESCR);
            commandInfos[2] = new CommandInfo(FORCE_RESTORE, "Calls backup admin to force a restore on specified bundles(s)", IMPORT_DESCR);
            commandInfos[3] = new CommandInfo(LAST_BACKUP, "Gets the last backup operation status from backup admin", null);
            commandInfos[4] = new CommandInfo(LAST_RESTORE, "Gets the last restore operation status from backup admin", null);
        }
        return commandInfos;
    }

}

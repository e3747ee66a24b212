/*
 * Exposes console commands, grouped under "cpa", that list, clear, import, export and remove
 * entries of the OSGi Conditional Permission Admin table. Each command that changes the table
 * edits the list of a fresh ConditionalPermissionUpdate and commits it, reporting a false commit
 * result as "Failed!". The ConditionalPermissionAdmin reference is looked up once in init, whose
 * result tells whether the service was found, and the commands use it without a null check. save
 * and load share a plain text format of one encoded info per line: writeToFile writes it and
 * readFile parses it, so an exported file can be imported back.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;

/**
 * Commands interface for managing the Conditional Permission Admin service.
 */
public class CPACommands extends BuiltinCommands {
    /**
     * Set by init; it is null until then, or when no Conditional Permission Admin is registered.
     */
    private ConditionalPermissionAdmin service;

    public CPACommands(BundleContext bc) {
        super(bc, "cpa", "Holds the Conditional Permission Admin Service commands.");
    }

    public boolean init() {
        service = getService(ConditionalPermissionAdmin.class);
        return null != service;
    }

    @Command(description = "Lists conditional permissions.")
    public void ls(
            @Argument(description = "Optional name of the conditional permission info. If not set - all are listed.",
                    required = false) String name) {
        // With a name, entries whose name contains it as a substring are listed, e.g. "perm"
        // matches both "perm1" and "myperm". Without a name, the whole table is read from a new
        // update that is never committed, so listing changes nothing.
        List<ConditionalPermissionInfo> infos = name != null ? findCPIByName(name) : service.newConditionalPermissionUpdate()
                .getConditionalPermissionInfos();

        // findCPIByName never returns null, so N/A appears only if the table list read from the
        // update is itself null.
        if (null == infos) {
            println("N/A");
        } else {
            for (ConditionalPermissionInfo info : infos) {
                println("%s: ", info.getName());
                println("  %s", info.getEncoded());
            }
        }
    }

    @Command(description = "Clear all conditional permissions.")
    public void reset() {
        ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
        List condPermInfos = update.getConditionalPermissionInfos();
        // Only a non-empty table leads to a commit. Commit returns false if the table was changed
        // elsewhere after this update was created.
        if (!condPermInfos.isEmpty()) {
            condPermInfos.clear();
            if (!update.commit()) {
                println("Failed!");
            } else {
                println("Success.");
            }
        } else {
            println("Conditional permission list is already empty.");
        }
    }

    @Command(description = "Imports all conditional permissions from the encoded .txt file.")
    public void load(
            @Option(name = "c",
                    def = "false",
                    description = "If set, the conditional permission infos will be first cleared, then the text file will be imported.") boolean clear,
            @Argument(
                    description = "The file containing encoded conditional permission infos to import.") File source) throws IOException {

        ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
        List<ConditionalPermissionInfo> condPermInfos = update.getConditionalPermissionInfos();

        // Without -c the imported entries are appended after the existing ones. With -c the old
        // entries are dropped in the same update, so the clearing and the import take effect
        // together in one commit.
        if (clear) {
            condPermInfos.clear();
        }
        List condPermInfoEncoded = null;
        condPermInfoEncoded = readFile(source);
        // Each line is parsed into an info. A malformed line makes newConditionalPermissionInfo
        // throw, which ends the command before commit, so nothing from the file is applied.
        for (int i = 0; i < condPermInfoEncoded.size(); i++) {
            ConditionalPermissionInfo info = service.newConditionalPermissionInfo((String) condPermInfoEncoded.get(i));
            condPermInfos.add(info);
        }
        if (!update.commit()) {
            println("Failed!");
        } else {
            println("Success.");
        }
    }

    @Command(description = "Exports all set conditional permissions as encoded .txt file.")
    public void save(
            @Argument(
                    description = "The file containing where to save the encoded conditional permission infos.") File dest) throws IOException {
        ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
        List<ConditionalPermissionInfo> condPermInfos = update.getConditionalPermissionInfos();
        // An empty table leaves the destination file untouched instead of creating an empty file.
        if (condPermInfos.isEmpty()) {
            println("Nothing to export");
        } else {
            writeToFile(dest, condPermInfos);
            println("Success.");
        }
    }

    @Command(description = "Removes the ConditionalPermissionInfo with the given name.")
    public void rm(@Argument(description = "The name of the ConditionalPermissionInfo to remove.") String name) {
        // ls matches by substring, but rm removes only the info with exactly this name, e.g. "perm1"
        // leaves "perm10".
        List<ConditionalPermissionInfo> infos = findCPIByName(name);
        infos.removeIf(info -> !name.equals(info.getName()));
        if (infos.isEmpty()) {
            println("Not found: %s ", name);
        } else {
            // The removal goes through a second update. Because remove matches by equals, the
            // infos found above must still be present in this new copy of the table to be removed.
            ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
            List<ConditionalPermissionInfo> condPermInfos = update.getConditionalPermissionInfos();
            for (int i = 0; i < infos.size(); i++) {
                condPermInfos.remove(infos.get(i));
            }
            if (!update.commit()) {
                println("Failed!");
            } else {
                println("Success.");
            }
        }
    }

    /**
     * Returns a new, possibly empty list of the table entries whose name contains name; an empty
     * name matches every entry. The update used to read the table is never committed.
     */
    private List<ConditionalPermissionInfo> findCPIByName(String name) {
        ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
        List condPermInfos = update.getConditionalPermissionInfos();
        List<ConditionalPermissionInfo> infos = new ArrayList<ConditionalPermissionInfo>();
        ConditionalPermissionInfo info = null;
        for (int i = 0; condPermInfos != null && i < condPermInfos.size(); i++) {
            info = (ConditionalPermissionInfo) condPermInfos.get(i);
            if (info.getName().indexOf(name) != -1) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Read encoded conditional permission infos from a specified in file.
     * 
     * @param filename encoded conditional permission infos
     * @return a list of encoded conditional permission infos
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static final List<String> readFile(File filename) throws FileNotFoundException, IOException {

        List<String> lines = new LinkedList<String>();
        BufferedReader fileReader = null;
        try {
            fileReader = new BufferedReader(new FileReader(filename));
            if (fileReader != null) {
                String line;

                while ((line = fileReader.readLine()) != null) {
                    // Lines are trimmed first, so whitespace-only lines and indented '#' lines are
                    // skipped too, and each encoded string is returned without surrounding spaces.
                    line = line.trim();

                    // skip empty lines, and those starting with #
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }

                    lines.add(line);
                }
            }
        } finally {
            // The reader is closed even when reading fails; the lines read so far are then dropped
            // as the exception propagates.
            if (fileReader != null) {
                fileReader.close();
            }
        }
        return lines;
    }

    /**
     * Export conditional permission infos in a specified out file.
     * 
     * @param filename out file name
     * @param condPermissions encoded conditional permission infos
     * @throws IOException
     */
    private static final void writeToFile(File filename, List condPermissions) throws IOException {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(filename));
            // Each entry is written in encoded form on its own line, in table order, which is the
            // format readFile parses. FileWriter overwrites the file rather than appending to it.
            for (int i = 0; i < condPermissions.size(); i++) {
                String encoded = ((ConditionalPermissionInfo) condPermissions.get(i)).getEncoded();
                bw.write(encoded);
                bw.newLine();
            }
            bw.flush();
        } finally {
            if (null != bw) {
                bw.close();
            }
        }
    }
}

/*
 * Exposes console commands under the "cpa" scope that list, clear, remove, import and export
 * entries of the OSGi Conditional Permission Admin table. init caches the service, and every
 * command uses it without a null check, so the commands rely on init having found it. Each command
 * that changes the table takes a fresh ConditionalPermissionUpdate, edits the list it returns and
 * commits, and a false commit is reported as failure. Import and export use a plain text file
 * holding one encoded info per line.
 */
package com.zalnoren.util.impl.commands.ng;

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
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;

public class CPACommands extends BuiltinCommands {
    /**
     * Set by init; stays null until then, or when no service is registered.
     */
    private ConditionalPermissionAdmin service;

    public CPACommands(BundleContext bc) {
	super(bc, "cpa", "Holds the Conditional Permission Admin Service commands.");
    }

    public boolean init() {
	service = getService(ConditionalPermissionAdmin.class);
	return service != null;
    }

    @Command(description = "Lists conditional permissions.")
    public void ls(@Argument(description = "Optional name of the conditional permission info. If not set - all are listed.", required = false) String name) {
	// With a name, matching is by substring through findCPIByName, so "all" also lists
	// "allow-net"; without a name, every info from a fresh snapshot is listed.
	List<ConditionalPermissionInfo> infos = name != null ? findCPIByName(name) : service.newConditionalPermissionUpdate().getConditionalPermissionInfos();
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
	// Clearing the update's list and committing replaces the whole table with an empty one; an
	// already empty table commits nothing and prints nothing.
	ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
	List condPermInfos = update.getConditionalPermissionInfos();
	if (!condPermInfos.isEmpty()) {
	    condPermInfos.clear();
	    if (!update.commit()) {
		println("Failed!");
	    }
	}
    }

    @Command(description = "Imports all conditional permissions from the encoded .txt file.")
    public void load(@Option(name = "c", def = "false", description = "If set, the conditional permission infos will be first cleared, then the text file will be imported.") boolean clear,
	    @Argument(description = "The file containing encoded conditional permission infos to import.") File source) throws IOException {
	// Without -c the decoded infos are appended after the existing rows, which stay first; with -c
	// the file's rows become the whole table.
	ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
	List<ConditionalPermissionInfo> condPermInfos = update.getConditionalPermissionInfos();
	if (clear) {
	    condPermInfos.clear();
	}
	// Lines are decoded one by one, and newConditionalPermissionInfo throws on a malformed line,
	// which aborts the import before commit and leaves the table unchanged.
	List condPermInfoEncoded = readFile(source);
	for (int i = 0; i < condPermInfoEncoded.size(); i++) {
	    ConditionalPermissionInfo info = service.newConditionalPermissionInfo((String) condPermInfoEncoded.get(i));
	    condPermInfos.add(info);
	}
	// Under the Conditional Permission Admin contract, commit returns false when the table was
	// changed by someone else after this update was created.
	if (!update.commit()) {
	    println("Failed!");
	} else {
	    println("Success.");
	}
    }

    @Command(description = "Exports all set conditional permissions as encoded .txt file.")
    public void save(@Argument(description = "The file containing where to save the encoded conditional permission infos.") File dest) throws IOException {
	// An empty table writes no file at all, so an existing destination keeps its old content.
	ConditionalPermissionUpdate update = service.newConditionalPermissionUpdate();
	List<ConditionalPermissionInfo> condPermInfos = update.getConditionalPermissionInfos();
	if (condPermInfos.isEmpty()) {
	    println("Nothing to export");
	} else {
	    writeToFile(dest, condPermInfos);
	    println("Success.");
	}
    }

    @Command(description = "Removes the ConditionalPermissionInfo with the given name.")
    public void rm(@Argument(description = "The name of the ConditionalPermissionInfo to remove.") String name) {
	// findCPIByName matches by substring; only the info with exactly this name is removed.
	List<ConditionalPermissionInfo> infos = findCPIByName(name);
	infos.removeIf(info -> !name.equals(info.getName()));
	if (infos.isEmpty()) {
	    println("Not found: %s, ", name);
	} else {
	    // List.remove matches by equals, so removal relies on each info from the earlier,
	    // uncommitted snapshot being equal to its counterpart in this fresh one.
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
     * Reads a snapshot that is never committed and collects every info whose name contains the
     * text anywhere, so "net" matches both "net" and "inet-rules"; returns an empty list when
     * nothing matches.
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
     * Returns trimmed lines in file order, dropping empty ones and those starting with '#', so "
     * # note" and "   " are skipped; the reader is closed in finally even when reading fails.
     */
    private static final List<String> readFile(File filename) throws FileNotFoundException, IOException {
	BufferedReader fileReader = new BufferedReader(new FileReader(filename));
	List<String> lines = new ArrayList<String>();
	String line;
	try {
	    while ((line = fileReader.readLine()) != null) {
		line = line.trim();
		if (line.length() == 0 || line.charAt(0) == '#') {
		    continue;
		}
		lines.add(line);
	    }
	} finally {
	    fileReader.close();
	}
	return lines;
    }

    /**
     * Writes each info's encoded form on its own line in list order, the format readFile reads
     * back; the file is overwritten, not appended to.
     */
    private static final void writeToFile(File filename, List condPermissions) throws IOException {
	BufferedWriter bw = null;
	try {
	    bw = new BufferedWriter(new FileWriter(filename));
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

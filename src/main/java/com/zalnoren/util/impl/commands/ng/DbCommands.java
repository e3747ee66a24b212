/*
 * Provides the "db" console scope over the DB Manager's custom databases: listing aliases,
 * printing node trees, setting string values, flushing, backing up, restoring and removing nodes
 * or whole DBs. Every node command resolves its DB through getDB, which prints the reason for a
 * failure and returns null. The DB is then given back through unget in a finally block, so the
 * manager's reference is released even when the operation throws. Node paths are String arrays
 * naming one level per element. print walks them recursively and formats each value by its type
 * code.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Holds the commands for managing the DB Manager's custom DBs.
 */
public final class DbCommands extends BuiltinCommands {

    /**
     * Empty path used in place of a null path when a child name is appended during recursion.
     */
    private static final String[] ROOT = new String[0];
    private static final String D_OPTION = "Use the specified custom DB. If not specified the main DB is used.";
    private static final String PATH_ARG = "Path to a DB node on which to perform the operation.";

    public DbCommands(BundleContext bc) {
        super(bc, "db", "Holds the DB Manager Service commands.");
    }

    /**
     * Always ready, because the DBManager is looked up again by each command, and each command
     * reports its absence itself.
     */
    public boolean init() {
	return true;
    }
    
    @Command(description = "Lists all available custom DBs")
    public void ls( ) {
	DBManager service = getService(DBManager.class);
	if(service == null) {
	    println("DB Service is not available!");
	    return;
	}
	String[] active = service.listActiveCustomDBAliases();
	// Active aliases become a list only for the contains check below; a null result counts as no
	// DB being active.
	List<?> aList = ((null == active) ? Collections.EMPTY_LIST : Arrays.asList(active));
	String[] list = service.listCustomDBAliases();
	if(null == list) {
	    println("N/A");
	} else {
	    println("%-7s %s", "Active", "Name");
	    dashLine();
	    for(String s : list) {
	        // The first column prints true or false, padded to seven characters under the "Active"
	        // header.
	        println("%-7s %s", aList.contains(s), s);
	    }
	}
    }
    
    @Command(description = "Sets the value of the selected node to the specified string", aliases = {"up"})
    public void update(
	    @Option(name = "d", def = "<main>", description = D_OPTION) String customDb, 
            @Argument(description = "The node value.") String value,
            @Argument(description = PATH_ARG) String[] path) throws IOException{
	
	DB db = getDB(customDb);
	if(null == db) {
	    return;
	}
	
	try {
	    // 2 is the string node type
	    db.setValue(path, value, (byte) 2);
	} finally {
	    unget(db);
	}
    }
    
    @Command(description = "Gets the nodes and their values from the specified DB.", aliases = {"d"})
    public void details(
            @Option(name = "d", def = "<main>", description = D_OPTION) String customDb, 
            @Option(name = "r", def = "true", description = "Don't print all sub-nodes recursively.") boolean recursive, 
            @Option(name = "v", def = "false", description = "Print the value of the node(s).") boolean values, 
            @Option(name = "e", def = "false", description = "Print Externalizable nodes as hex. Implies -v") boolean externs, 
            @Argument(description = PATH_ARG, required = false) String[] path) throws IOException {
	DB db = getDB(customDb);
	if(null == db) {
	    return;
	}
	
	if(externs) {
	    // for extern nodes to get printed, we should fetch their values
	    values = true;
	}
	
	try {
	    // Printing starts at level 0, so the first node line has no indent.
	    print(db, path, recursive, values, externs, 0);
	} finally {
	    unget(db);
	}
    }
    
    @Command(description = "Make sure that selected DB is saved and everything is persisted on disk.")
    public void flush(@Option(name = "d", def = "<main>", description = D_OPTION) String customDb) throws IOException {
	DB db = getDB(customDb);
	if(null == db) {
	    return;
	}
	try {
	    // save persists pending changes, and the DB is still given back afterward in finally.
	    db.save();
	    println("Success.");
	} finally {
	    unget(db);
	}
    }
    
    @Command(description = "Backs up the selected database to the specified file.")
    public void save(
            @Option(name = "d", def = "<main>", description = D_OPTION) String customDb, 
            @Argument(description = "The output file, where the DB should be backed up.") File dest) throws IOException {
	DB db = getDB(customDb);
	if(null == db) {
	    return;
	}
	
	// The stream is opened inside the try, so a bad destination still gives the DB back.
	try (FileOutputStream stream = new FileOutputStream(dest)) {
	    db.backup(stream);
	    println("Success.");
	} finally {
	    unget(db);
	}
    }
    
    @Command(description = "Restores the selected database from previous backup stored in the specified file.")
    public void load(
            @Option(name = "d", def = "<main>", description = D_OPTION) String customDb, 
            @Argument(description = "The input file, where the DB should be backed up.") File source) throws IOException {
	DB db = getDB(customDb);
	if(null == db) {
	    return;
	}
	
	try (FileInputStream stream = new FileInputStream(source)) {
	    // A missing source file throws before restore is reached, and the DB is still given back
	    // in finally.
	    db.restore(stream);
	    println("Success.");
	} finally {
	    unget(db);
	}
    }
    
    @Command(description = "Removed a node from the selected DB or wipes out the complete DB.")
    public void rm( 
            @Option(name = "d", def = "<main>", description = D_OPTION) String customDb, 
            @Option(name = "w", def = "false", description = "Wipe out the complete DB. After this operation the DB will no longer be available!") boolean wipeOut, 
            @Argument(description = PATH_ARG, required = false) String[] path) throws IOException {
	DB db = getDB(customDb);
	if(null == db) {
	    return;
	}
	
	try {
	    if(wipeOut) {
		// The DB is saved before it is released and then deleted by its alias.
		db.save();
		DBManager service = getService(DBManager.class);
		// release the DB from the resources; it is given back here only, not again below
		service.ungetCustomDB(db);
		db = null;
		// Fails while another user still holds the DB.
		boolean success = service.deleteCustomDB(customDb);
		if(success) {
		    println("Success.");
		} else {
		    println("Failed to remove '%s' DB. Probably it's active!", customDb);
		}
	    } else {
		// Without a path there is no node to remove: the root is not removed.
		if(null == path) {
		    println("Node name not specified!");
		} else if(!db.isPresent(path)) {
		    println("Node %s doesn't exists in '%s'", Arrays.asList(path), customDb);
		} else {
		    db.delete(path);
		    println("Node %s removed from '%s'", Arrays.asList(path), customDb);
		}
	    }
	} finally {
	    if(null != db) {
		unget(db);
	    }
	}
    }
    
    // returns the db instance or prints an informative message to the user.
    private DB getDB(String customDb) throws IOException {
	DBManager service = getService(DBManager.class);
	if(service == null) {
	    println("Service %s not available!", "DBManager");
	    return null;
	}
	String[] aliases = service.listCustomDBAliases();
	// The alias must already be listed by the manager before getCustomDB is asked, so a mistyped
	// name only prints a message.
	if(null == aliases || !Arrays.asList(aliases).contains(customDb)) {
	    println("DB '%s' doesn't exist!", customDb);
	    return null;
	}
	// A null result is passed on, and every caller then returns without using the DB.
	DB db = service.getCustomDB(customDb);
	if(null == db) {
	    println("Unable to load '%s' DB", customDb);
	}
	return db;
    }
    
    // ungets the reference held by the DB Manager
    private void unget(DB db) throws IOException {
	// When the manager is no longer available, nothing is released and no error is reported.
	DBManager service = getService(DBManager.class);
	if(null != service) {
	    service.ungetCustomDB(db);
	}
    }
    
    // converts either primitive or reference array to a list.
    private List<?> toList(Object array) {
	// Array.get boxes primitive elements, so an int[] {1, 2} becomes the list [1, 2], whose
	// toString shows the elements instead of an array identity.
	List<Object> ret = new ArrayList<Object>();
	int len = Array.getLength(array);
	for(int i = 0; i < len; i++) {
	    ret.add(Array.get(array, i));
	}
	
	return ret;
    }
    
    // prints the given db node and its children if recursive == true.
    private void print(DB db, String[] path, boolean recursive, boolean values, boolean externs, int level) throws IOException{
	
	// An absent node ends only this branch; its siblings are still printed by the caller's loop.
	if(!db.isPresent(path)) {
	    println("Invalid node: %s", Arrays.asList(path));
	    return;
	}
	
	// Type 0 nodes hold no value, so they get the plain name-and-type line even with -v.
	if(values && db.getType(path) != 0) {
	    Object value = getNodeValue(db, path, externs);
	    String nameAndType = nameOf(path) + " (" + typeToString(db.getType(path))+ ')';
	    // Byte arrays, including the hex dump of an extern node, are printed below the name as hex
	    // rows one level deeper.
	    if(value instanceof byte[]) {
		println("%s%-20s --> ", indent(level, true), nameAndType);
		printBytes((byte[])value, indent(level + 1, false));
	    } else {
		if(value != null && value.getClass().isArray()) {
		    value = toList(value);
		}
		println("%s%-20s = %s", indent(level, true), nameAndType, value);
	    }
	} else {
	    println("%s%s (%s)", indent(level, true), nameOf(path), typeToString(db.getType(path)));
	}
	if(recursive) {
	    level++;
	    // The child path is built once per node, and only its last element is overwritten for each
	    // child; this works because each recursive call copies it into a new array before going
	    // deeper.
	    String names[] = db.list(path, (byte) 2);
	    if (null != names){
		// A null path is treated as the empty root, so the children get one-element paths.
		path = (null == path ? ROOT : path);
		String nPath[] = new String[path.length + 1];
		System.arraycopy(path, 0, nPath, 0, path.length);
		for(String name : names) {
		    nPath[nPath.length - 1] = name;
		    print(db, nPath, recursive, values, externs, level);
		}
	    }
	}
    }
    
    // prints bytes as hex.
    private void printBytes(byte[] data, CharSequence indent) {
	print("%s ", indent);
	// Prints ten bytes per row, each as two lowercase hex digits after the indent, so 25 bytes
	// give rows of 10, 10 and 5.
	for(int i=0; i < data.length; i++) {
	    if(i%10 == 0 && i!=0) {
		print("%n%s ", indent);
	    }
	    print("%02x ", new Byte(data[i]));
	}
	println("");
    }

    // gets the value of the specified node.
    private Object getNodeValue(DB db, String[] path, boolean hexDump) throws IOException {
	int type = db.getType(path);
	// bit 1 marks an array type
	boolean array = ((type & 1) != 0);
	if(array) {
	    // Clearing the array bit leaves the element type, so 21 becomes 20 and an extern array is
	    // decoded like a single extern.
	    type ^= 1;
	}
	// 20 is the externalizable node type
	if(type == 20) {
	    // ExternalizableDictionary is tried first, then ExternalizableMap, and any Throwable moves
	    // on to the next form.
	    try {
		ExternalizableDictionary dict = new ExternalizableDictionary();
		db.getValue(path, dict);
		return dict;
	    } catch(Throwable t) {
		try {
		    ExternalizableMap dict = new ExternalizableMap();
		    db.getValue(path, dict);
		    return dict;
		} catch (Throwable t1) {
		    try {
			// Without -e, an extern that cannot be decoded prints as a placeholder; with -e, the
			// value is read into an ArrayGetter and its array field is returned for print to
			// format.
			if (!hexDump) {
			    return "<externalizable>";
			} else {
			    ArrayGetter ag = new ArrayGetter();
			    db.getValue(path, ag);
			    return ag.array;
			}
		    } catch (Throwable e) {
			return "<externalizable>";
		    }
		}
	    }
	} else {
	    // Other types come straight from getValue, and print turns any array among them into a
	    // list.
	    return db.getValue(path);
	}
    }

    /**
     * Builds one four-character column per level; with child set, the last column is "/---" for
     * the node's own line, so level 2 gives "|   /---", and without it level 2 gives "|   |   ".
     */
    private static StringBuilder indent(int level, boolean child) {
	StringBuilder sb = new StringBuilder();
	for(int i=0; i < level; i++) {
	    if(child && i == (level - 1)) {
		sb.append("/---");
	    } else {
		sb.append("|   ");
	    }
	}
	
	return sb;
    }
    
    private static String nameOf(String[] path) {
	// The last element names the node, and a null or empty path prints as the root.
	return path != null && path.length != 0 ? path[path.length - 1] : "<ROOT>";
    }
    
    /**
     * Masks off the array bit and names the remaining even code, so 5 clears to 4 and reads
     * "int[]", while an unlisted code such as 22 reads "unknown".
     */
    private static String typeToString(int type) {
	// bit 1 marks an array type
	boolean array = ((type & 1) != 0);
	if(array) {
	    type ^= 1;
	}
	
	String ret = null;
	switch(type) {
	    case 10: ret = "boolean"; break;
	    case 12: ret = "byte"; break;
	    case 14: ret = "char"; break;
	    case 18: ret = "double"; break;
	    case 0:  ret = "empty"; break;
	    case 20: ret = "extern"; break;
	    case 16: ret = "float"; break;
	    case 4:  ret = "int"; break;
	    case 8:  ret = "long"; break;
	    case 6:  ret = "short"; break;
	    case 2:  ret = "string"; break;
	    default:
		ret = "unknown"; break;
	}
	
	if(array) {
	    ret += "[]";
	}
	
	return ret;
    }

}

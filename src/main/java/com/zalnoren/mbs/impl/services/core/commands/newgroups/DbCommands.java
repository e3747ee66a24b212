/*
 * Provides the "db" console command group for inspecting and editing the custom databases managed
 * by the DBManager service. Each node command resolves a DB through getDB, which checks that the
 * alias is known and fetches the DB from the service, and hands it back through unget in a finally
 * block when done. details walks the node tree through print, which formats each node's name, type
 * and value, reads externalizable values with getNodeValue and dumps byte arrays as hex with
 * printBytes. Node types are small integers whose lowest bit flags an array, and typeToString
 * decodes them.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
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
 * Commands interface for managing the database persistence service.
 */
public final class DbCommands extends BuiltinCommands {
    /**
     * Empty path used in place of a null one when child paths are built, so the children of the
     * root get one-element paths.
     */
    private static final String[] ROOT = new String[0];

    public DbCommands(BundleContext bc) {
        super(bc, "db", "Holds the DB Manager Service commands.");
    }

    /**
     * Always succeeds because each command looks the DBManager up again, so a missing service is
     * reported per call instead of disabling the whole group.
     */
    public boolean init() {
        return true;
    }

    @Command(
            description = "Lists all available custom DBs.")
    public void ls() {
        DBManager service = getService(DBManager.class);
        if (service == null) {
            println("DB Service is not available!");
            return;
        }

        String[] active = service.listActiveCustomDBAliases();
        // A null active list is treated as empty, so every alias then shows false in the Active
        // column.
        List aList = null == active ? Collections.EMPTY_LIST : Arrays.asList(active);

        String[] list = service.listCustomDBAliases();
        if (null == list) {
            println("N/A");
        } else {
            println("%-7s %s", "Active", "Name");
            dashLine();
            for (String s : list) {
                println("%-7s %s", aList.contains(s), s);
            }
        }
    }

    @Command(
            description = "Sets the value of the selected node to the specified string.",
            aliases = ("up"))
    public void update(
            @Option(name = "d",
                    def = "<main>",
                    description = "Use the specified custom DB. If not specified the main DB is used.") String customDb,
            @Argument(
                    description = "The node value.") String value,
            @Argument(
                    description = PATH_ARG) String[] path) throws IOException {
        DB db = getDB(customDb);
        // getDB has already printed why no DB is available, so the command just returns.
        if (null == db) {
            return;
        }
        try {
            // type 2: string
            db.setValue(path, value, (byte) 2);
        } finally {
            unget(db);
        }
    }

    @Command(
            description = "Gets the nodes and their values from the specified DB.",
            aliases = ("d"))
    public void details(
            @Option(name = "d",
                    def = "<main>",
                    description = "Use the specified custom DB. If not specified the main DB is used.") String customDb,
            @Option(name = "r",
                    def = "true",
                    description = "Don't print all sub-nodes recursively.") boolean recursive,
            @Option(name = "v",
                    def = "false",
                    description = "Print the value of the node(s).") boolean values,
            @Option(name = "e",
                    def = "false",
                    description = "Print Externalizable nodes as hex. Implies -v.") boolean externs,
            @Argument(
                    description = PATH_ARG,
                    required = false) String[] path) throws IOException {
        DB db = getDB(customDb);
        if (null == db) {
            return;
        }
        // Hex dumps happen only in print's value branch, so -e must switch values on to have any
        // effect.
        if (externs) {
            values = true;
        }
        try {
            // Printing starts at indent level 0. With no path given, the root node is printed,
            // followed by the whole DB when recursive.
            print(db, path, recursive, values, externs, 0);
        } finally {
            unget(db);
        }
    }

    @Command(
            description = "Make sure that selected DB is saved and everything is persisted on disk.")
    public void flush(
            @Option(name = "d",
                    def = "<main>",
                    description = "Use the specified custom DB. If not specified the main DB is used.") String customDb) throws IOException {
        DB db = getDB(customDb);
        if (null == db) {
            return;
        }

        try {
            db.save();
            println("Success.");
        } finally {
            unget(db);
        }
    }

    @Command(
            description = "Backs up the selected database to the specified file.")
    public void save(
            @Option(name = "d",
                    def = "<main>",
                    description = "Use the specified custom DB. If not specified the main DB is used.") String customDb,
            @Argument(
                    description = "The output file, where the DB should be backed up.") File dest) throws IOException {
        DB db = getDB(customDb);
        if (null == db) {
            return;
        }

        // The file is opened inside the try, so if opening fails the DB is still released.
        try (FileOutputStream stream = new FileOutputStream(dest)) {
            db.backup(stream);
            println("Success.");
        } finally {
            unget(db);
        }
    }

    @Command(
            description = "Restores the selected database from previous backup stored in the specified file.")
    public void load(
            @Option(name = "d",
                    def = "<main>",
                    description = "Use the specified custom DB. If not specified the main DB is used.") String customDb,
            @Argument(
                    description = "The input file, where the DB should be backed up.") File source) throws IOException {
        DB db = getDB(customDb);
        if (null == db) {
            return;
        }

        // The input stream is closed by try-with-resources before the finally block releases the
        // DB, including when restore throws.
        try (FileInputStream stream = new FileInputStream(source)) {
            db.restore(stream);
            println("Success.");
        } finally {
            unget(db);
        }
    }

    @Command(
            description = "Removes a node from the selected DB or wipes out the complete DB.")
    public void rm(
            @Option(name = "d",
                    def = "<main>",
                    description = "Use the specified custom DB. If not specified the main DB is used.") String customDb,
            @Option(name = "w",
                    def = "false",
                    description = "Wipe out the complete DB. After this operation the DB will no longer be available.") boolean wipeOut,
            @Argument(
                    description = PATH_ARG,
                    required = false) String[] path) throws IOException {
        DB db = getDB(customDb);
        if (null == db) {
            return;
        }

        try {
            if (wipeOut) {
                // The DB is saved and released before deletion (and not again below); deleting
                // fails while it is still in use, which the failure message suggests.
                db.save();
                DBManager service = getService(DBManager.class);
                service.ungetCustomDB(db);
                db = null;
                boolean success = service.deleteCustomDB(customDb);
                if (success) {
                    println("Success.");
                } else {
                    println("Failed to remove '%s' DB. Probably it's active!", customDb);
                }
            } else {
                // Without a path there is no node to remove: the root is not removed.
                if (null == path) {
                    println("Node name not specified!");
                } else if (!db.isPresent(path)) {
                    println("Node %s doesn't exists in '%s'", Arrays.asList(path), customDb);
                } else {
                    db.delete(path);
                    println("Node %s removed from '%s'", Arrays.asList(path), customDb);
                }
            }
        } finally {
            // db is null after a wipe-out because it was already released above, so it is not
            // released twice.
            if (null != db) {
                unget(db);
            }
        }
    }

    /**
     * Returns the DB for the alias, or null after printing the reason. The reasons are a missing
     * DBManager, an alias that is not in listCustomDBAliases (for example a misspelt name, or
     * "<main>" if the manager does not list it), or a failed load. A non-null result must be
     * passed to unget once the command is done.
     */
    private DB getDB(String customDb) throws IOException {
        DBManager service = getService(DBManager.class);
        if (service == null) {
            println("Service %s not available!", "DBManager");
            return null;
        }

        String[] aliases = service.listCustomDBAliases();
        if (null == aliases || !Arrays.asList(aliases).contains(customDb)) {
            println("DB '%s' doesn't exist!", customDb);
            return null;
        }

        DB db = service.getCustomDB(customDb);
        if (null == db) {
            println("Unable to load '%s' DB", customDb);
        }
        return db;
    }

    /**
     * If the DBManager has gone away in the meantime, the DB is not handed back and nothing is
     * reported.
     */
    private void unget(DB db) throws IOException {
        DBManager service = getService(DBManager.class);
        if (null != service) {
            service.ungetCustomDB(db);
        }
    }

    /**
     * Copies any array, including primitive ones, into a List through reflection. Arrays.asList
     * would wrap an int[] as a single element, whereas here an int[] {1, 2} prints as [1, 2].
     */
    private List toList(Object array) {
        List ret = new ArrayList();
        int len = Array.getLength(array);
        for (int i = 0; i < len; i++) {
            ret.add(Array.get(array, i));
        }
        return ret;
    }

    /**
     * Prints one node and, when recursive, its children depth first at level + 1. A node printed
     * with values off, or one of the empty type, shows only its name and type. Byte arrays,
     * including hex-dumped externalizables, go through printBytes on the lines below, and other
     * arrays are turned into lists so they print element by element.
     */
    private void print(DB db, String[] path, boolean recursive, boolean values, boolean externs,
            int level) throws IOException {
        if (!db.isPresent(path)) {
            println("Invalid node: %s", Arrays.asList(path));
        } else {
            // type 0: empty node
            if (!values || db.getType(path) == 0) {
                println("%s%s (%s)", indent(level, true), nameOf(path), typeToString(db.getType(path)));
            } else {
                Object value = getNodeValue(db, path, externs);
                String nameAndType = nameOf(path) + " (" + typeToString(db.getType(path)) + ')';
                if (value instanceof byte[]) {
                    println("%s%-20s --> ", indent(level, true), nameAndType);
                    printBytes((byte[]) value, indent(level + 1, false));
                } else {
                    if (value != null && (value.getClass().isArray())) {
                        value = toList(value);
                    }
                    println("%s%-20s = %s", indent(level, true), nameAndType, value);
                }
            }
            if (recursive) {
                level++;
                String[] names = db.list(path, (byte) 2);
                // A null result from list leaves the node without visited children.
                if (null != names) {
                    String[] nPath;
                    // One child path array is shared by all siblings, and only its last slot is
                    // rewritten for each child. This works because each recursive call builds its
                    // own array for the next level down and does not keep nPath. E.g. path {"a"}
                    // gives nPath {"a", "b"}, then {"a", "c"}.
                    path = null == path ? ROOT : path;
                    nPath = new String[path.length + 1];
                    System.arraycopy(path, 0, nPath, 0, path.length);
                    for (String name : names) {
                        nPath[nPath.length - 1] = name;
                        print(db, nPath, recursive, values, externs, level);
                    }
                }
            }
        }
    }

    /**
     * Dumps data in rows of up to 10 bytes, each line starting with the indent. Each row shows
     * two-digit hex values, then three spaces, then the bytes as printable ASCII characters, with
     * '.' for any other byte.
     */
    private void printBytes(byte[] data, CharSequence indent) {
        int i;
        char current;
        String byteToString = "";
        print("%s ", indent);
        byteToString = "   ";
        for (i = 0; i < data.length; i++) {
            // A row is closed before bytes 10, 20 and so on; the hex value of the current byte
            // then opens the next row.
            if ((i % 10 == 0) && (i != 0)) {
                print("%s", byteToString);
                print("%n%s ", indent);
                byteToString = "   ";
            }
            // A negative byte widens to a char above 126, so bytes 0x80 to 0xFF show as '.', like
            // control characters.
            current = (char) data[i];
            if ((current >= 32) && (current <= 126)) {
                byteToString += (char) (current & 0xff);
            } else {
                byteToString += '.';
            }

            print("%02x ", new Byte(data[i]));
        }
        // The last row is padded to the 30 columns of a full hex row so its ASCII text lines up.
        // E.g. 12 bytes leave 2 in the last row, which take 6 columns, so 24 spaces are printed. A
        // length that is a multiple of 10, including 0, needs no padding.
        if (i % 10 == 0) {
            print("%s", byteToString);
        } else if (i != 0) {
            for (int j = (i % 10) * 3; j < 30; j++) {
                print("%s", " ");
            }
            print("%s", byteToString);
        }
        println("");
    }

    /**
     * Returns the node's value. An externalizable node is read first as an
     * ExternalizableDictionary and then as an ExternalizableMap. If both attempts fail, the result
     * is the text "<externalizable>", or, with hexDump, the array field of an ArrayGetter filled
     * from the node. Any Throwable raised in these attempts is caught and ends in that text.
     */
    private Object getNodeValue(DB db, String[] path, boolean hexDump) throws IOException {
        int type = db.getType(path);
        // the lowest bit marks an array type
        boolean array = (type & 1) != 0;
        if (array) {
            // Clearing the array bit lets an array of externalizables (type 21) take the same
            // branch as a single one (type 20).
            type ^= 1;
        }
        // type 20: externalizable
        if (type == 20) {
            try {
                ExternalizableDictionary dict = new ExternalizableDictionary();
                db.getValue(path, dict);
                return dict;
            } catch (Throwable e) {
                try {
                    ExternalizableMap dict = new ExternalizableMap();
                    db.getValue(path, dict);
                    return dict;
                } catch (Throwable e2) {
                    try {
                        if (!hexDump) {
                            return "<externalizable>";
                        }
                        ArrayGetter ag = new ArrayGetter();
                        db.getValue(path, ag);
                        return ag.array;
                    } catch (Throwable na) {
                        return "<externalizable>";
                    }
                }
            }
        } else {
            return db.getValue(path);
        }
    }

    /**
     * Builds the tree prefix for a node at the given depth, four columns per level, with a branch
     * mark in the last level for a child. E.g. level 2 gives "|   /---", and level 0 gives the
     * empty prefix used by the root.
     */
    private static StringBuilder indent(int level, boolean child) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            if (child && i == level - 1) {
                sb.append("/---");
            } else {
                sb.append("|   ");
            }
        }
        return sb;
    }

    private static String nameOf(String[] path) {
        return (path == null || path.length == 0) ? "<ROOT>" : path[path.length - 1];
    }

    /**
     * E.g. type 5 has the array bit set, becomes 4 and prints as "int[]"; an unlisted value such
     * as 22 prints as "unknown".
     */
    private static String typeToString(int type) {
        // the lowest bit marks an array type
        boolean array = (type & 1) != 0;
        if (array) {
            type ^= 1;
        }
        String ret;
        switch (type) {
            case 0:
                ret = "empty";
                break;
            case 2:
                ret = "string";
                break;
            case 18:
                ret = "double";
                break;
            case 16:
                ret = "float";
                break;
            case 4:
                ret = "int";
                break;
            case 8:
                ret = "long";
                break;
            case 6:
                ret = "short";
                break;
            case 12:
                ret = "byte";
                break;
            case 20:
                ret = "extern";
                break;
            case 10:
                ret = "boolean";
                break;
            case 14:
                ret = "char";
                break;
            default:
                ret = "unknown";
        }

        if (array) {
            ret += ("[]");
        }
        return ret;
    }

    private static final String D_OPTION = "Use the specified custom DB. If not specified the main DB is used.";
    private static final String PATH_ARG =
            "Path to a DB node on which to perform the operation.";
}
